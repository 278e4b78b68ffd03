/*
 * Forwards a drop, with this cell's folder item, to the tree view's onDropped, then consumes the
 * event.
 */
package com.prilelia.desktop.view.mails

import javafx.event.EventHandler
import javafx.scene.input.DragEvent

class DragDropHandler(private val treeView: MailFolderTreeView, private val folderItem: MailFolderItem?) : EventHandler<DragEvent> {
  override fun handle(event: DragEvent) {
    treeView.onDropped(event, folderItem)
      event.consume()
  }

}
