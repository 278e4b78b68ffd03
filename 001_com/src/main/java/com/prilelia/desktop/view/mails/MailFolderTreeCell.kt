/*
 * Renders one row of the mail folder tree. Account rows show the account name in the account's
 * colour. Label rows show the last path segment of the name with unread and total counts, plus an
 * icon for special folders. The cell listens weakly to its label's count properties, refreshes the
 * whole tree when they change, and sets its drag-and-drop handlers again on every update.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.loadIconImage
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.scene.control.TreeCell
import javafx.scene.image.ImageView
import org.apache.commons.lang.StringUtils

class MailFolderTreeCell(private val view: MailFolderTreeView) : TreeCell<MailFolderItem>() {

    private var label: MailLabel? = null

    /**
     * Kept in a field so the cell holds the listener strongly, while the label only sees it
     * through WeakChangeListener wrappers.
     */
    private val changeListener: ChangeListener<Number> = ChangeListener { observableValue, old, new -> refreshOnLabelChange(this, view, observableValue, old, new) }

    override fun updateItem(item: MailFolderItem?, empty: Boolean) {
        super.updateItem(item, empty)
        graphic = null

        if (!empty && item != null) {
            val account = item.mailAccount

            if (account != null) {
                text = account.name

                DialogUtils.applyStyle(this, DialogUtils.toCssColor(account.color), "-fx-text-fill")
            }

            val label = item.mailLabel

            if (label != null) {
                label._messagesTotalProperty.addListener(WeakChangeListener(changeListener))
                label._messagesUnreadProperty.addListener(WeakChangeListener(changeListener))

                // Clears any inline style, including an account colour set above or left over from
                // an earlier item in this reused cell.
                style = ""

                this.label = label

                // Without a separator, "/" is assumed: "Work/Projects" becomes "Projects", and
                // with 3 unread of 10 the text reads "Projects (3/10)".
                val pathSeparator = label.pathSeparator ?: "/"
                val name = if (StringUtils.contains(label.name, pathSeparator)) StringUtils.substringAfterLast(label.name, pathSeparator) else label.name

                if (label.messagesTotal > 0) {
                    text = name + " (" + label.messagesUnread + "/" + label.messagesTotal + ")"
                } else {
                    text = name
                }

                // Icons go only on label rows without an account; the first matching folder flag
                // wins.
                if (item.mailAccount == null) {
                    if (label.isSentFolder) {
                        graphic = ImageView(loadIconImage("Outbox.png"))
                    } else if (label.isInboxFolder) {
                        graphic = ImageView(loadIconImage("Inbox2.png"))
                    } else if (label.isStarredFolder) {
                        graphic = ImageView(loadIconImage("Starred.png"))
                    } else if (label.isSpamFolder) {
                        graphic = ImageView(loadIconImage("spam2.png"))
                    } else if (label.isTrashFolder) {
                        graphic = ImageView(loadIconImage("trash2.png"))
                    } else if (label.isDraftFolder) {
                        graphic = ImageView(loadIconImage("draft.png"))
                    }
                }
            }
        } else {
            text = ""
        }
        this.onDragOver = DragOverHandler
        this.onDragEntered = DragEnterHandler(this)
        this.onDragExited = DragExitHandler(this)
        // Handlers are set for empty cells too; the drop handler receives the current item, which
        // may be null.
        this.onDragDropped = DragDropHandler(view, item)
    }

    companion object {
        private fun refreshOnLabelChange(cell: MailFolderTreeCell, view: MailFolderTreeView, observableValue: ObservableValue<out Number>, old: Number, new: Number) {
            // Refreshes the whole tree, which runs updateItem again in every cell; does nothing
            // until this cell has shown a label.
            if (cell.label != null) {
                view.treeViewMailFolders.refresh()
            }
        }
    }
}
