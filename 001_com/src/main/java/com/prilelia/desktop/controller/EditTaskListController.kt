/*
 * Runs a dialog that creates or edits one task list. Assigning taskList fills the account box,
 * colour, name and button label, and shows the macOS source picker only for a macOS-type account.
 * onCreate copies the fields back, saves the list, adds it to or updates it in the account's tasks
 * manager, refreshes views and hides the window. Program settings must be set and the FXML fields
 * injected before taskList is assigned, since its setter reads both.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.source.SourceTitle
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.macos.MacCalendars
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField

class EditTaskListController : ProgramSettingsAware2, Initializable {

    private val programSettingsHolder = ProgramSettingsHolder()

    var taskList: GTasksList? = null
        set(value) {
            field = value
            value?.let {taskList ->
                val list = programSettings.database.networkService.accounts?.items
                comboBoxAccount.items = list

                // Falls back to the first account when fkAccount matches none; stays null if the
                // account list is empty or null.
                val account = programSettings.database.networkService.getAccountByPk(taskList.fkAccount)
                        ?: list?.firstOrNull()
                comboBoxAccount.selectionModel.select(account)
                // Shows or hides the source picker again on each change of account.
                comboBoxAccount.selectionModel.selectedItemProperty().addListener { _, _, _ ->
                    refreshMacOsSource()
                }

                // Set the values.
                colorPickerListColor.value = DialogUtils.toColor(taskList.color)
                textFieldListName.text = taskList.name

                // A pk of 0 marks an unsaved list. The account and source can be chosen only then
                // and are locked for saved lists.
                val isNew = taskList.pk == 0
                buttonCreate.text = if (isNew) "Create" else "Save"
                comboBoxAccount.isDisable = !isNew

                comboBoxMacOSSource.isDisable = !isNew
                refreshMacOsSource()
            }
        }

    private fun refreshMacOsSource() {
        val visible = comboBoxAccount.selectionModel.selectedItem?.accountType ==
                TasksAccount.TasksAccountType.MACOS
        if (visible) {
            val choices = MacCalendars.getInstance().getSources()
            comboBoxMacOSSource.items = ObservableListWrapper(choices)
            // If the list's identifier matches no source, the first source is selected.
            comboBoxMacOSSource.selectionModel.select(
                    MacCalendars.getInstance().findSource(taskList?.identifier) ?: choices[0])
        }
        // Also hidden when no account is selected, because the null-safe comparison is then false.
        DialogUtils.setNodeVisible(comboBoxMacOSSource, visible)
    }

    val programSettings: LayoutContext
        get() = programSettingsHolder.getProgramSettings()
    override fun setProgramSettings(newProgramSettings: LayoutContext) {
            programSettingsHolder.setProgramSettings(newProgramSettings)
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // No initialization here.
    }

    @FXML
    lateinit var comboBoxAccount: ComboBox<TasksAccount>

    @FXML
    lateinit var comboBoxMacOSSource: ComboBox<SourceTitle>

    @FXML
    lateinit var colorPickerListColor: ColorPicker

    @FXML
    lateinit var textFieldListName: TextField

    @FXML
    lateinit var buttonCreate: Button

    fun onCancel(event: ActionEvent) {
        comboBoxAccount.scene.window.hide()
    }

    fun onCreate(event: ActionEvent) {
        this.taskList?.let {taskList ->
            // Get the selected task account.
            val account = comboBoxAccount.selectionModel.selectedItem ?: return@let

            val isNew = taskList.pk == 0

            if (isNew) {
                taskList.fkAccount = account.pk
                taskList.`_ekSourceIdentifier` = comboBoxMacOSSource.selectionModel.selectedItem?.sourceIdentifier
            }

            taskList.name = textFieldListName.text
            taskList.color = DialogUtils.colorToInt(colorPickerListColor.value)
            // Saved before being handed to the tasks manager, in both the create and the edit
            // case.
            Database.getInstance().save(taskList)

            if (isNew) {
                account._tasksManager.addTaskList(taskList)
            } else {
                account._tasksManager.updateTaskList(taskList)
            }

            // Tells the network service the entries changed, then redraws the views.
            programSettings.database.networkService.onEntriesUpdated()
            programSettings.actions.refreshViews()
        }
        comboBoxAccount.scene.window.hide()
    }
}
