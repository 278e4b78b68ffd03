/*
 * Toggles a message's seen state from its list item. The new value is saved and drawn immediately
 * with needsUpload set. The account's sync adapter then applies it in the background, after which
 * the flag is cleared and the message is stored again.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class MailSeenToggleHandler(private val item: MailListViewItem) : EventHandler<Event> {
    private fun syncSeen(msg: MailMessage) {
        // Read after handle has already toggled it, so this is the new state, e.g. true after
        // marking an unread message read; if no account matches fkMailAccount, the `!!` throws and
        // nothing is synchronized.
        val seenLastValue = msg.seen
        MailManager.getMailStorage().accountStore.getByPk(msg.fkMailAccount)!!.let { account ->
            MailManager.getSyncAdapterFor(
                account
            ).setRead(msg, seenLastValue)
            msg.needsUpload = false
            MailManager.getMailStorage().messages.save(msg)
            msg.fireChangedListener(MailMessage.ChangeType.FLAGS)
            assert(MailManager.getMailStorage().messages.items.contains(msg))
            MailManager.getMailStorage().storeMessage(MailManager.getMailStorage().accountStore.getByPk(msg.fkMailAccount)!!, msg)
        }
    }

    override fun handle(event: Event) {
        val mouseEvent = event as MouseEvent
        if(item.allowInteraction) {
            val msg = item.mailMessage!!
            msg.seen = !msg.seen
            msg.needsUpload = true
            MailManager.getMailStorage().messages.save(msg)
            item.updateView()
            MailManager.executor.submit { syncSeen(msg) }
            mouseEvent.consume()
        }
    }
}
