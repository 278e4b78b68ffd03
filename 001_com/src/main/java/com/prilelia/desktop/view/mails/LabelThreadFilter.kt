/*
 * Decides whether a mail thread belongs in a label's thread view by checking the labels on the
 * thread's newest message. A null thread never matches.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import kotlin.jvm.functions.Function1

internal class LabelThreadFilter internal constructor(private val label: MailLabel?) :
    Function1<Any?, Boolean> {
    override fun invoke(o: Any?): Boolean {
        val thread = o as MailThread?
        if (thread == null) {
            return false
        }

        // Only the newest message counts. A thread whose older messages carry the label, but whose
        // newest message does not, is left out.
        val newestMessageId = thread.fkNewestMessage
        val message = MailManager.getMailStorage().messages.getByPk(newestMessageId)
        val labelMessages = MailManager.getMailStorage()
            .labelMessages.getMessageLabels(message)
        val labelMap = labelMessages.map { it.label }

        return labelMap
            .contains(label!!.label)
    }
}
