/*
 * Displays one task list as a row. Its label follows the list's name, its color picker edits the
 * list's color, and a context menu offers editing and deleting the list.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.view.custom.BaseControl
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.control.ColorPicker
import javafx.scene.control.Label

class TaskListManageView(val taskList : GTasksList, val programSettings : LayoutContext) : BaseControl(programSettings.bundle)
{
    override fun getXMLFilename(): String
    {
        return "/com/prilelia/desktop/controller/tasklistmanageview.fxml"
    }

    @FXML
    lateinit var labelTaskList: Label

    @FXML
    lateinit var colorPickerTaskList: ColorPicker

    /**
     * Kotlin runs the superclass constructor before this block, so the FXML fields must already be
     * injected by then; the label binding is one-way and the color binding two-way.
     */
    init
    {
        labelTaskList.textProperty().bind(taskList._nameProperty)
        colorPickerTaskList.valueProperty().bindBidirectional(taskList._colorProperty)
        this.onContextMenuRequested = TaskListContextMenuHandler(this)
    }

    /**
     * Updates the color after the color picker has updated the selected color.
     */
    fun onColorSelected(event: ActionEvent)
    {
        taskList.setColor(DialogUtils.colorToInt(colorPickerTaskList.value))
        programSettings.database.networkService.saveTaskList(taskList)
    }
}
