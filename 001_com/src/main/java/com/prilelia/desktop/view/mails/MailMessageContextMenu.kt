/*
 * Builds the right-click menu for a selection of mail messages and runs the chosen action on them.
 * createMenu adds items in groups split by separators, and each item's handler is a companion
 * function that gets this menu as self and reads its private fields. Flag changes are saved on the
 * calling thread, while label moves, per-message updates and the account sync are queued on
 * MailManager.executor. Of the actions here, only delete reports back to the optional
 * MailActionCallback; trash passes a runnable that does nothing.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.logging.Logger
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.stage.Window

/**
 * selectedEmails must not be empty when createMenu runs, because the account lookup calls first();
 * label is needed only by the redownload item.
 */
class MailMessageContextMenu constructor(private val programSettings: LayoutContext,
                                      private val selectedEmails: List<MailMessage>,
                                      private val window: Window,
                                      private val label: MailLabel? = null,
                                      private val listener: MailActionCallback? = null) {

  /**
   * Item texts come from the layout context's resource bundle by key; without a label the menu
   * opens with a separator, since the first separator follows the optional redownload item.
   */
  fun createMenu(): ContextMenu {
    val menu = ContextMenu()

    // Redownload is offered only when a label was given, because redownloadMessages asserts it
    // with !!.
    if(label != null) {
      run {
        val item = MenuItem(programSettings.bundle.getString("redownload"))
        item.onAction = EventHandler { redownloadMessages(this, it) }
        menu.items.add(item)
      }
    }

    menu.items.add(SeparatorMenuItem())

    run {
      val item = MenuItem(programSettings.bundle.getString("markread"))
      item.onAction = EventHandler { applyReadStateTrue(this, it) }
      menu.items.add(item)

    }

    run {
      val item = MenuItem(programSettings.bundle.getString("markunread"))
      item.onAction = EventHandler { onMarkUnread(this, it) }
      menu.items.add(item)
    }


    menu.items.add(SeparatorMenuItem())

    run {
      val item = MenuItem(programSettings.bundle.getString("markflagged"))
      item.onAction = EventHandler { onMarkFlagged(this, it) }
      menu.items.add(item)
    }

    run {
      val item = MenuItem(programSettings.bundle.getString("markunflagged"))
      item.onAction = EventHandler { onMarkUnflagged(this, it) }
      menu.items.add(item)
    }

    menu.items.add(SeparatorMenuItem())

    run {

        // The first message's account decides for the whole selection whether label editing is
        // offered.
        val account = MailManager.mailStorage.accountStore.getByPk(selectedEmails.first().fkMailAccount)

        val type = account?.accountType
        // A missing account or account type leaves the item out; only the two Google account types
        // get it.
        if (type != null) {
          if (type == MailAccount.MailAccountType.GOOGLE_IMAP ||
                  type == MailAccount.MailAccountType.GOOGLE) {
            val item = MenuItem(programSettings.bundle.getString("addremovelabels"))
            item.onAction = EventHandler { onAddRemoveLabels(this, it) }
            menu.items.add(item)
          }
        }
    }

    run {
      val item = MenuItem(programSettings.bundle.getString("movetofolder"))
      item.onAction = EventHandler { onMoveToFolder(this, it) }
      menu.items.add(item)
    }

    menu.items.add(SeparatorMenuItem())

    run {
      val item = MenuItem(programSettings.bundle.getString("trash"))
      item.onAction = EventHandler { onTrash(this, it) }
      menu.items.add(item)
    }

    run {
      val item = MenuItem(programSettings.bundle.getString("delete"))
      item.onAction = EventHandler { onDelete(this, it) }
      menu.items.add(item)
    }

    menu.items.add(SeparatorMenuItem())

    // Cancel has no action handler, so choosing it only closes the menu.
    run {
      val item = MenuItem(programSettings.bundle.getString("cancel"))
      menu.items.add(item)
    }

    return menu
  }

  private fun setRead(read: Boolean) {
    MailManager.setMessagesSeen(selectedEmails, read)
  }

  private fun setFlagged(flagged: Boolean) {

      // Each message is saved and its listeners get a FLAGS change one by one, on the thread that
      // chose the item.
      for (message in selectedEmails) {
          message.flagged = flagged
          MailManager.mailStorage.messages.save(message)
          message.fireChangedListener(*arrayOf(MailMessage.ChangeType.FLAGS))

      }

    MailManager.executor.submit {
      applyReadState(this,flagged)
    }

  }

  /**
   * The completion runnable does nothing, so the listener is not told when trashing finishes.
   */
  fun trashMessages() {
    MailManager.moveToTrash(selectedEmails, programSettings, window, Runnable {doNothing(this)})
  }

  /**
   * The completion runnable calls notifyListener, which reaches the optional MailActionCallback.
   */
  fun deleteMessages() {
    MailManager.deleteMessages(selectedEmails, programSettings, window, Runnable {notifyListener(this)})
  }

    /**
     * Handlers live in the companion and take the menu as self, which lets them use its private
     * members.
     */
    companion object {

        /**
         * Reloads each selected message over IMAP and downloads it again into self.label; the !!
         * on the account throws if the message's account no longer resolves.
         */
        private fun redownloadMessages(self: MailMessageContextMenu, event: ActionEvent) {
            for (message in self.selectedEmails) {
                val loadedMessage = MailManager.loadImapMessage(message)

                val account = MailManager.mailStorage.accountStore.getByPk(message.fkMailAccount)
                MailManager.downloadMessage(account!!, loadedMessage, true, true, true, self.label!!)
            }
        }

        private fun applyReadStateTrue(self: MailMessageContextMenu, event: ActionEvent) {
            self.setRead(true)
        }

        private fun onMarkUnread(self: MailMessageContextMenu, event: ActionEvent) {
            self.setRead(false)
        }

        private fun onMarkFlagged(self: MailMessageContextMenu, event: ActionEvent) {
            self.setFlagged(true)
        }

        private fun onMarkUnflagged(self: MailMessageContextMenu, event: ActionEvent) {
            self.setFlagged(false)
        }

        private fun onAddRemoveLabels(self: MailMessageContextMenu, event: ActionEvent) {
            MailLabelHelper.showLabelDialog(self.window, self.programSettings, self.selectedEmails)
        }

        /**
         * Titles are built from options in the same order, so choosing the third title yields
         * index 2 and options[2]; an empty selection shows no dialog.
         */
        private fun onMoveToFolder(self: MailMessageContextMenu, event: ActionEvent) {
            if (self.selectedEmails.size > 0) {
                val options = MailManager.mailStorage.labels.getSortedLabels(self.selectedEmails[0].fkMailAccount)
                val titles = options.map { it.name }
                val title_array = titles.toTypedArray()
                DialogUtils.showOptionDialog(OptionSelectionListener{ submitLabelChange(options, self.selectedEmails, it)}, null, self.window, self.window, *title_array)
            }
        }

        private fun onTrash(self: MailMessageContextMenu, event: ActionEvent) {
            self.trashMessages()
        }

        private fun onDelete(self: MailMessageContextMenu, event: ActionEvent) {
            self.deleteMessages()
        }


        /**
         * Called on the executor from setFlagged, with one MailManager.updateMessage call per
         * message.
         */
        private fun applyReadState(self: MailMessageContextMenu, read: Boolean) {
        for (message in self.selectedEmails) {
          MailManager.updateMessage(message, read)
        }
        }

    /**
     * Syncs only the first message's account, treating it as the account of the whole list; an
     * empty list throws.
     */
    private fun refreshMailAccount(mails: List<MailMessage>) {
    MailManager.syncAccountNow(MailManager.mailStorage.accountStore.getByPk(mails[0].fkMailAccount))
  }

    // Moves the mails into the chosen folder: every other label except "All" is removed and the target label is added.
    private fun applyLabel(options: ObservableList<MailLabel>, labelIndex: Int, mails: List<MailMessage>) {
      val label = options[labelIndex]
      // The All label is looked up or created for the first message's account, and links to it are
      // kept so messages stay in All.
      val allMail = MailManager.mailStorage.labels.getOrCreateLabel(mails[0].fkMailAccount, "All", false, true)
      for (message in mails) {
          var change = false
          // newInstanceAdded records that a link to the target already exists, so no duplicate
          // link is made.
          var newInstanceAdded = false

          val instances = ArrayList(MailManager.mailStorage.labelMessages.getLabelToMessages(message.pk))

        Logger.getGlobal().info("Move to folder")
        for (mailLabelToMessage in instances) {
          // An existing link to the target is left as it is.
          if (mailLabelToMessage.fkMailLabel == label.pk) {
            newInstanceAdded = true
            continue
          }

          val oldLabel = MailManager.mailStorage.labels.findLabelById(mailLabelToMessage.fkMailLabel)

          // Links whose label no longer resolves are skipped; every other link not pointing to All
          // or the target is removed.
          if (oldLabel != null) {
            if(allMail != null) {
              if(oldLabel.pk == allMail.pk) {
                continue
              }
            }

            change = true
            // Removal is a soft delete: the link row is kept, marked deleted and needsUpload, and
            // saved.
            mailLabelToMessage.deleted = true
            mailLabelToMessage.needsUpload = true
            MailManager.mailStorage.labelMessages.saveLabelToMessage(mailLabelToMessage)

            Logger.getGlobal().info("Removing label ${MailManager.mailStorage.labels.findLabelById(mailLabelToMessage.fkMailLabel)}")

          }

        }
        // Example: a message in Inbox and All moved to Work gets its Inbox link marked deleted,
        // All kept, and a new Work link with an unknown UID.
        if (!newInstanceAdded) {
          change = true

          val addedTo = MailLabelToMessage(message.fkMailAccount, label.pk, message.pk, MailLabelToMessage._UNKNOWN_UID)
          addedTo.needsUpload = true
          MailManager.mailStorage.labelMessages.saveLabelToMessage(addedTo)

          Logger.getGlobal().info("Adding label ${MailManager.mailStorage.labels.findLabelById(addedTo.fkMailLabel)}")
        }

        // Only messages whose links changed are marked for upload, saved and reported with a
        // LABELS change; one already only in the target and All is untouched.
        if (change) {
          message.needsUpload = true
          MailManager.mailStorage.messages.save(message)
            message.fireChangedListener(*arrayOf(MailMessage.ChangeType.LABELS))

        }
      }

      // After all messages are done, a single account sync is queued, again using the first
      // message's account.
      MailManager.executor.submit {
        refreshMailAccount(mails)
      }
    }

    /**
     * Runs applyLabel on MailManager.executor instead of on the thread that delivered the dialog
     * choice.
     */
    private fun submitLabelChange(options: ObservableList<MailLabel>, mails: List<MailMessage>, labelIndex: Int) {
        MailManager.executor.submit {
            applyLabel(options, labelIndex, mails)
        }
    }

        private fun doNothing(self: MailMessageContextMenu) {
        }

        /**
         * With no listener set, nothing is called.
         */
        private fun notifyListener(self: MailMessageContextMenu) {
            self.listener?.onActionComplete()
        }
    }
}
