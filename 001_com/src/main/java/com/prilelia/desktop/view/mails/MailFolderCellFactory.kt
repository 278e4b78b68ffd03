/*
 * Cell factory for the folder tree: each call returns a new MailFolderTreeCell bound to this view,
 * ignoring the TreeView argument.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.control.TreeCell
import javafx.scene.control.TreeView
import javafx.util.Callback

class MailFolderCellFactory(private val view: MailFolderTreeView): Callback<TreeView<MailFolderItem>,TreeCell<MailFolderItem>> {

  override fun call(param: TreeView<MailFolderItem>?): TreeCell<MailFolderItem> {

    return MailFolderTreeCell(view)
  }

}
