/*
 * Builds and saves the editing form for one keyword. Assigning `keyword` clears `vBoxParameters`
 * and rebuilds it with a name field, a calendar selector, three search-scope checkboxes and one
 * removable row per stored action, each row tracked as a `RowConfig` in `actions`. Row callbacks
 * write the user's colour or icon choice into that row's `RowConfig`. `onSave` copies the form
 * back into the keyword, replaces all its stored actions with one per live row, then closes the
 * window. `vBoxParameters` must be injected and the settings context set before `keyword` is
 * assigned, since the setter reads both.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.RowConfig
import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.IconsView
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.SelectableImageView
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ArrayList
import java.util.HashSet
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class EditKeywordController : ProgramSettingsAware2, Initializable {

    private val programSettingsHolder = ProgramSettingsHolder()
    /**
     * Created once and reused: each keyword assignment only overwrites its text.
     */
    private val nameField = TextField()

    val programSettings: LayoutContext
        get() = programSettingsHolder.programSettings

    override fun setProgramSettings(programSettings: LayoutContext) {
        programSettingsHolder.programSettings = programSettings
    }

    @FXML
    lateinit var vBoxParameters: VBox

    @FXML
    var keyword: Keyword? = null
        set(value) {
            field = value
            // A null keyword throws here. `onSave` writes the set back joined with ";", so {3, 7}
            // is stored as "3;7".
            this.calendarIds = PropertyUtils.parseIntegerSet(value!!.fkCalendars)


            // Clearing first keeps a second assignment from stacking a second form under the
            // first.
            vBoxParameters.children.clear()

            val builder = OptionPanelBuilder(vBoxParameters)
            builder.addLabel(programSettings.bundle.getString("name"))
            nameField.text = value.name
            builder.addNodeAt(nameField, null, 0)


            val calendarsNode = Utils.labeledCheckComboBox(programSettings.bundle.getString("calendars"), programSettings.database.getVisibleCalendars(false), KeywordIdsAccessor(this), true)
            builder.addNodeAt(calendarsNode, null, 0)
            this.checkBoxTitle = CheckBox(programSettings.bundle.getString("edit_title"))
            this.checkBoxLocation = CheckBox(programSettings.bundle.getString("edit_location"))
            this.checkBoxDescription = CheckBox(programSettings.bundle.getString("edit_description"))

            this.checkBoxTitle.isSelected = value.isSearchTitle
            builder.addNodeAt(this.checkBoxTitle, null, 0)
            this.checkBoxLocation.isSelected = value.isSearchLocation
            builder.addNodeAt(this.checkBoxLocation, null, 0)
            this.checkBoxDescription.isSelected = value.isSearchDescription
            builder.addNodeAt(this.checkBoxDescription, null, 0)

            builder.addLabel(programSettings.bundle.getString("actions"))

            // Action rows go into the separate `actionsBox`, so rows added later by the button
            // land in the actions area rather than below the button.
            val paneRowsActions = OptionPanelBuilder(actionsBox)
            builder.addNodeAt(actionsBox, null, 0)

            val list = KeywordRegistry.getActions(value)
            if (list != null) {
                for (action in list) {
                    // The stored type is used as an index into the enum's constants, so a type of
                    // 1 selects the second constant; a negative or too large type throws.
                    when (KeywordAction.KEYWORD_ACTION_TYPE.values()[action.type]) {
                        KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR -> {
                            addColorRow(paneRowsActions, DialogUtils.toColor(action.parameteri))
                        }
                        KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON -> {
                            addIconRow(paneRowsActions, action.parameters)
                        }
                        KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE -> {
                            addHideEventsRow(paneRowsActions)
                        }
                        else -> {
                        }
                    }
                }
            }

            // New rows are appended to the same actions pane as the loaded ones.
            builder.addButton(programSettings.bundle.getString("addaction"), EventHandler<ActionEvent> {
                onAddActionClicked(this, paneRowsActions, it)
            })

        }

    /**
     * Kept as a field so the setter and the rows share one container.
     */
    private val actionsBox = VBox()

    private lateinit var checkBoxTitle: CheckBox
    private lateinit var checkBoxLocation: CheckBox
    private lateinit var checkBoxDescription: CheckBox

    /**
     * Holds every row added since this controller was created. Removed rows stay here and are
     * skipped on save by their `isDeleted` flag.
     */
    private val actions = mutableListOf<RowConfig>()

    private fun addHideEventsRow(builder: OptionPanelBuilder) {
        val row = RemoveableRow(Label(programSettings.bundle.getString("hideevents")))
        builder.addNodeAt(row, null, 0)
        // `hideEvents` being non-null is what marks this row as a hide action in `onSave`.
        this.actions.add(RowConfig(row, hideEvents = true))
    }

    private fun addIconRow(builder: OptionPanelBuilder, icon: String?) {
        // The config is made before the row so the icon callback can capture it, and the row is
        // attached afterwards.
        val editKeywordAction = RowConfig()
        editKeywordAction.iconUrl = icon
        val row = RemoveableRow(IconsView({ imageViewIcon, image, iconImageViews ->
            selectIconImage(editKeywordAction, imageViewIcon, image, iconImageViews)
        }, icon))
        builder.addNodeAt(row, null, 0)
        editKeywordAction.row = row
        this.actions.add(editKeywordAction)
    }

    private fun addColorRow(builder: OptionPanelBuilder, color: Color) {
        val editKeywordAction = RowConfig(
                color = color
        )
        // Each pick in the colour picker replaces the config's colour, so only the last choice is
        // saved.
        val row = RemoveableRow(Utils.colorPickerWithColor(programSettings.bundle.getString("setcolor"), editKeywordAction.color, {
            setRowColor(editKeywordAction, it)
        }))
        builder.addNodeAt(row, null, 0)
        editKeywordAction.row = row
        this.actions.add(editKeywordAction)
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun onSave() {
        // Requires `keyword` to have been assigned; otherwise this throws.
        val keyword = this.keyword!!
        keyword.name = nameField.text
        keyword.fkCalendars = this.calendarIds.joinToString(";")
        keyword.isSearchTitle = checkBoxTitle.isSelected
        keyword.isSearchLocation = checkBoxLocation.isSelected
        keyword.isSearchDescription = checkBoxDescription.isSelected
        // A pk of 0 marks a keyword not yet stored, so it is added; otherwise it is updated. The
        // action loop below reads `keyword.pk` after this call.
        if (keyword.pk != 0) {
            KeywordRegistry.refreshKeyword(keyword)
        } else {
            KeywordRegistry.addKeyword(keyword)
        }

        val list = KeywordRegistry.getActions(keyword)
        if (list != null) {
            // Iterates over a copy so deleting actions does not change the list being walked.
            for (action in ArrayList(list)) {
                KeywordRegistry.deleteAction(action)
            }
        }

        // All old actions were deleted above, so each live row is written as a new action.
        for (editKeywordAction in actions) {
            val row = editKeywordAction.row
            if (row == null || row.isDeleted) continue
            val action = KeywordAction()
            // -1 stays when the row carries no action kind
            action.type = -1
            action.fkKeyword = keyword.pk
            // Colour takes precedence over icon, and icon over hide. An icon row whose `iconUrl`
            // is null, such as a new row from `onActionChosen(1)` where no image was picked, keeps
            // type -1 and is not saved.
            if (editKeywordAction.color != null) {
                action.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR.ordinal
                action.parameteri = DialogUtils.colorToInt(editKeywordAction.color!!)
            } else if (editKeywordAction.iconUrl != null) {
                action.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON.ordinal
                action.parameters = editKeywordAction.iconUrl
            } else if (editKeywordAction.hideEvents != null) {
                action.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE.ordinal
            }
            if (action.type != -1) {
                KeywordRegistry.saveAction(action)
            }
        }
        // The window is reached through the scene of the form's container.
        vBoxParameters.scene.window.hide()
        this.programSettings.actions.refreshAll()

    }

    internal var calendarIds: MutableSet<Int> = HashSet<Int>()

    /**
     * The indices follow the order of the labels passed to the dialog in `onAddActionClicked`: 0
     * colour, 1 icon, 2 hide. Any other value adds nothing. New colour rows start as red.
     */
    private fun onActionChosen(controller: EditKeywordController, builder: OptionPanelBuilder, i: Int) {
        when (i) {
            0 -> {
                controller.addColorRow(builder, Color.RED)
            }
            1 -> {
                controller.addIconRow(builder, null)
            }
            2 -> {
                controller.addHideEventsRow(builder)
            }
        }

    }

    private fun onAddActionClicked(controller: EditKeywordController, builder: OptionPanelBuilder, event: ActionEvent) {
        val listener = OptionSelectionListener {
            onActionChosen(controller, builder, it)
        }

        // The order of these three labels sets the index that `onActionChosen` receives.
        DialogUtils.showOptionDialog(listener, programSettings.bundle.getString("setcolor"), programSettings.bundle.getString("seticon"), programSettings.bundle.getString("hideevents"))
    }


    /**
     * Keeps a single selection by clearing every image view first, then selecting the clicked one.
     * A null image clears the row's icon, so that row is dropped on save.
     */
    private fun selectIconImage(editKeywordAction: RowConfig, imageViewIcon: SelectableImageView, image: CachedWeblinkImage?, iconImageViews: List<SelectableImageView>) {
        for (imageView in iconImageViews) {
            imageView.isSelected = false
        }
        imageViewIcon.isSelected = true
        if (image == null) {
            editKeywordAction.iconUrl = null
        } else {
            editKeywordAction.iconUrl = image.url
        }
    }

    /**
     * Called from the colour picker callback so the colour is stored on the row's config.
     */
    private fun setRowColor(editKeywordAction: RowConfig, color: Color) {
        editKeywordAction.color = color
    }

}
