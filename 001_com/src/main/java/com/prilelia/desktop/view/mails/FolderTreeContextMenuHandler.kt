/*
 * Builds and shows a context menu for the selected node of the mail folder tree, picking items by
 * what the node carries. A node with a mail account gets add-folder, settings and cancel. A node
 * with a mail label gets edit, delete and cancel, plus add-folder when the label's folder can hold
 * subfolders. Each item's action calls the matching tree view callback with the account or label
 * the menu was built for. The menu opens at the screen position of the triggering event.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import javax.mail.Folder

internal class FolderTreeContextMenuHandler<in T : Event>(
        private val treeView: MailFolderTreeView,
        private val bundle: ResourceBundle) : EventHandler<Event> {
    override fun handle(event: Event?) {
        // The cast throws ClassCastException for any event that is not a ContextMenuEvent, so this
        // handler must only receive context-menu requests.
        val contextMenuEvent = event as ContextMenuEvent
        val selItem = treeView.treeViewMailFolders.selectionModel.selectedItem
        val account = selItem.value.mailAccount
        if (account != null) {
            val menu = ContextMenu(
                    MenuItem(bundle.getString("addfolder")).apply {
                        setOnAction { addFolderToAccount(treeView, account, it) }
                    },
                    MenuItem(bundle.getString("settings")).apply {
                        setOnAction { openAccountSettings(treeView, account, it) }
                    },
                    SeparatorMenuItem(),
                    MenuItem(bundle.getString("cancel")))
            menu.show(treeView.treeViewMailFolders, contextMenuEvent.screenX, contextMenuEvent.screenY)
        }

        val label = selItem.value.mailLabel
        if (label != null) {
            val menuItems = mutableListOf<MenuItem>()
            // Bit test on the folder type. A type that includes Folder.HOLDS_FOLDERS gets
            // add-folder and a separator first, while a type that only holds messages starts with
            // edit.
            if (label.folderType and Folder.HOLDS_FOLDERS != 0) {
                menuItems.addAll(arrayOf(
                        MenuItem(bundle.getString("addfolder")).apply {
                            setOnAction { addFolderToLabel(treeView, label, it) }
                        },
                        SeparatorMenuItem()
                ))
            }
            // The trailing cancel item has no action, so choosing it only closes the menu.
            menuItems.addAll(arrayOf(
                    MenuItem(bundle.getString("edit")).apply {
                        setOnAction { editLabel(treeView, label, it) }
                    },
                    SeparatorMenuItem(),
                    MenuItem(bundle.getString("delete")).apply {
                        setOnAction { deleteLabel(treeView, label, it) }
                    },
                    SeparatorMenuItem(),
                    MenuItem(bundle.getString("cancel"))
            ))
            val menu = ContextMenu(*menuItems.toTypedArray())
            menu.show(treeView.treeViewMailFolders, contextMenuEvent.screenX, contextMenuEvent.screenY)
        }
    }

    private fun addFolderToAccount(treeView: MailFolderTreeView, account: MailAccount, it: ActionEvent) = treeView.onAddFolder(account)

    private fun openAccountSettings(treeView: MailFolderTreeView, account: MailAccount, it: ActionEvent) = treeView.onSettings(account)

    /**
     * Finds the label's owning account by its foreign key; the !! throws NullPointerException if
     * no account matches.
     */
    private fun addFolderToLabel(treeView: MailFolderTreeView, label: MailLabel, it: ActionEvent) = treeView.onAddFolderTo(MailManager.getMailStorage().accountStore.getByPk(label.fkMailAccount)!!, label)

    private fun editLabel(treeView: MailFolderTreeView, label: MailLabel, it: ActionEvent) = treeView.onEditLabel(label)

    private fun deleteLabel(treeView: MailFolderTreeView, label: MailLabel, it: ActionEvent) = treeView.onDeleteLabel(label)

}
