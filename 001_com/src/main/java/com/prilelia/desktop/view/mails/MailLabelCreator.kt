/*
 * Lets the label dialog create a label from typed text. It supplies the prompt shown for that
 * text. On confirmation it queues the name for the message's account, applies the label of that
 * name to the single message, and closes the dialog's window.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.view.TextNodeRegistry
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.Node
import org.apache.commons.lang.StringUtils

class MailLabelCreator(private val programSettings: LayoutContext, private val message: MailMessage) : TextNodeRegistry {

    /**
     * Passes the typed text as the only argument to the bundle's pressreturncreate pattern.
     */
    override fun lookupText(text: String?): String {
        return ContactTextUtils.formatMessage(
            programSettings.bundle.getString("pressreturncreate"),
            *arrayOf(text)
        )
    }

    override fun putNode(text: String, view: Node) {
        // The !! throws if no account matches the message's account key.
        MailManager.queueAccountMessage(text, MailManager.getMailStorage().accountStore.getByPk(message.fkMailAccount)!! as MailAccount)

        // The label is looked up by name right after queueing; if no label of that name is stored
        // yet, nothing is applied.
        val label = ArrayList(MailManager.getMailStorage().labels.getSortedLabels(message.fkMailAccount)).firstOrNull {
            it -> StringUtils.equals(it.name, text)
        }
        if (label != null) {
            MailLabelHelper.applyLabel(message, label, message)
        }

        // Hiding the view's window closes the dialog once the entry is handled.
        view.getScene().getWindow().hide()
    }

}
