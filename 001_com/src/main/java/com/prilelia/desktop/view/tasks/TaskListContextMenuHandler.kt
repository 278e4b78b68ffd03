/*
 * Shows a context menu for a task list row with edit, delete and cancel entries. Edit opens the
 * task list dialog with its controller pointed at the view's list, and delete asks for
 * confirmation before handing the list to the program's actions.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.controller.EditTaskListController
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType

/**
 * Context menu handler
 */
class TaskListContextMenuHandler(private val view : TaskListManageView) : EventHandler<Event>
{
    override fun handle(event: Event)
    {
        // The cast requires a ContextMenuEvent, which supplies the screen position where the menu
        // appears; any other event type throws.
        val eventMouse = event as ContextMenuEvent
        val contextMenu = ContextMenu()
        val menuEdit = MenuItem(view.programSettings.bundle.getString("edit"))
        menuEdit.setOnAction { h -> handleEdit(view, h) }
        contextMenu.items.add(menuEdit)
        val menuDelete = MenuItem(view.programSettings.bundle.getString("delete"))
        menuDelete.setOnAction { h -> handleDelete(view, h) }
        contextMenu.items.add(menuDelete)
        // Separator and cancel
        contextMenu.items.add(SeparatorMenuItem())
        // The cancel entry has no action, so choosing it just closes the menu.
        contextMenu.items.add(MenuItem(view.programSettings.bundle.getString("cancel")))
        contextMenu.show(view, eventMouse.screenX, eventMouse.screenY)
        // Consuming the event stops it from reaching parent nodes.
        event.consume()
    }

    private fun handleEdit(view: TaskListManageView, event: ActionEvent)
    {
        DialogUtils.openDialog("Edit list", "/com/prilelia/desktop/controller/edittasklist.fxml", view.programSettings, {c: EditTaskListController -> c.taskList = view.taskList}, true)
    }

    private fun handleDelete(view: TaskListManageView, event: ActionEvent)
    {
        val confirmation = Alert(Alert.AlertType.CONFIRMATION)
        confirmation.contentText = view.programSettings.bundle.getString("reallydeletetasklist")
        val okButton = ButtonType(view.programSettings.bundle.getString("delete"), ButtonBar.ButtonData.OK_DONE)
        // Replaces the alert's first button, which is OK by default, with a localized delete
        // button that carries the same OK_DONE data, so the check below still recognizes it.
        confirmation.buttonTypes.set(0 , okButton)
        val result = confirmation.showAndWait()
        if (result.isPresent && result.get().buttonData == ButtonType.OK.buttonData)
        {
            view.programSettings.actions.deleteTaskList(view.taskList)
        }
    }
}
