/*
 * Controller for the keyword settings list, which shows KeywordRegistry's keywords, deletes the
 * selected one and opens the edit-keyword dialog with a new Keyword for adding. setProgramSettings
 * must be called before onDeleteKeyword or onAddKeyword, because both read the layout context
 * through the holder. Double-clicks on the list go to KeywordDoubleClickHandler.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ListView

class KeywordsController: ProgramSettingsAware2, Initializable {

    private val settings = ProgramSettingsHolder()

    fun getProgramSettings(): LayoutContext = settings.getProgramSettings()

    override fun setProgramSettings(programSettings: LayoutContext) {
        settings.setProgramSettings(programSettings)
    }

    @FXML
    lateinit var listViewKeywords: ListView<Keyword>
    @FXML
    lateinit var buttonDeleteKeyword: Button

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        listViewKeywords.items = KeywordRegistry.getKeywords()
        listViewKeywords.cellFactory = KeywordCellFactory()
        listViewKeywords.onMouseClicked = KeywordDoubleClickHandler(this)
        // Because the delete button stays disabled while nothing is selected, onDeleteKeyword can
        // cast the selection without a null check.
        buttonDeleteKeyword.disableProperty().bind(Bindings.isEmpty(listViewKeywords.selectionModel.selectedItems))
    }

    fun onDeleteKeyword() {
        val keyword = listViewKeywords.selectionModel.selectedItem as Keyword
        KeywordRegistry.removeKeyword(keyword)
        getProgramSettings().actions.refreshViews()
    }

    fun onAddKeyword() {
        // The title comes from the bundle key keyword. The callback hands the dialog's controller
        // a fresh Keyword, and the list's window becomes the dialog's owner.
        DialogUtils.openDialog(getProgramSettings().bundle.getString("keyword"),
            "/com/prilelia/desktop/controller/editkeyword.fxml", getProgramSettings(),
            { controller: EditKeywordController ->
                controller.keyword = Keyword()
            },
            false, listViewKeywords.scene.window)
    }
}
