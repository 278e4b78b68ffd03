/*
 * Opens the keyword editing dialog when a row of the keyword list is double-clicked with the
 * primary button. The dialog is given the selected keyword and the list's window as owner.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Opens the keyword dialog for the keyword double-clicked in the keyword list.
 */
internal class KeywordDoubleClickHandler(private val controller: KeywordsController) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (event.clickCount == 2 && event.button == MouseButton.PRIMARY) {
            // A double click on empty space leaves no selection, so no dialog opens.
            val keyword = controller.listViewKeywords.selectionModel.selectedItem ?: return
            // The callback hands the selected keyword to the editor controller; the list's window
            // is passed as the owner.
            DialogUtils.openDialog(controller.getProgramSettings().bundle.getString("keyword"),
                "/com/prilelia/desktop/controller/editkeyword.fxml", controller.getProgramSettings(),
                { editor: EditKeywordController ->
                    editor.keyword = keyword
                },
                false, controller.listViewKeywords.scene.window)
        }
    }
}
