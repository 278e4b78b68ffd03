/*
 * Toggles a label on mail messages through a choice dialog. showLabelDialog lists the labels of
 * the first message's account. The chosen index goes to applyLabelToMessages, which finds the
 * label of the same name in each message's account and calls applyLabel. applyLabel flips the
 * label link in storage, flags the message for upload, notifies its listeners and submits an
 * account sync to the executor.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.collections.ObservableList
import javafx.stage.Window
import javax.mail.MessagingException
import org.apache.commons.lang.StringUtils

object MailLabelHelper {

    fun showLabelDialog(owner: Window, programSettings: LayoutContext, mails: List<MailMessage>) {
        // An empty selection opens no dialog.
        if (mails.isEmpty()) {
            return
        }

        // Let's get all available labels.
        val message = mails.first()
        // Only the first message's account supplies the offered labels, even when the messages
        // come from several accounts.
        val labels = MailManager.getMailStorage().labels.getSortedLabels(message.fkMailAccount)

        DialogUtils.showOptionDialog(
            OptionSelectionListener { labelIndex ->
                this@MailLabelHelper.applyLabelToMessages(labels, mails, labelIndex)
            }, MailLabelCreator(programSettings, message), owner, owner,
            *{
                // Names are copied in list order, so a picked option index is also the label's
                // position in labels.
                val labelNames = Array(labels.size, { "" })
                for (i in 0 until labels.size) {
                    labelNames[i] = labels[i].name
                }
                labelNames
            }()
        )
    }

    /**
     * If the message already has a label of the same name, its link is marked deleted; otherwise a
     * new link with an unknown UID is created. Either way the link is marked needsUpload.
     */
    internal fun applyLabel(message: MailMessage, label: MailLabel, refreshedMessage: MailMessage) {
        val existingLabel = ArrayList(MailManager.getMailStorage().labelMessages.getMessageLabels(message)).firstOrNull { existingLabel ->
            StringUtils.equals(existingLabel.name, label.name)
        }
        if (existingLabel != null) {
            val details = MailManager.getMailStorage().labelMessages.getLabelToMessages(message.pk).firstOrNull { link ->
                link.fkMailLabel == existingLabel.pk
            }
            if (details != null) {
                details.deleted = true
                details.needsUpload = true
                MailManager.getMailStorage().labelMessages.saveLabelToMessage(details)
            }
        } else {
            val details = MailLabelToMessage(
                message.fkMailAccount,
                label.pk,
                message.pk,
                MailLabelToMessage._UNKNOWN_UID
            )
            details.needsUpload = true
            MailManager.getMailStorage().labelMessages.saveLabelToMessage(details)
        }

        // The message is saved with needsUpload before listeners get the LABELS change.
        refreshedMessage.needsUpload = true
        MailManager.getMailStorage().messages.save(refreshedMessage)

        val changeTypes = arrayOf(MailMessage.ChangeType.LABELS)
        refreshedMessage.fireChangedListener(*changeTypes)

        // A MessagingException from the submitted sync is logged, not rethrown.
        MailManager.executor.submit(Runnable { uploadMessageLabels(message) })
    }

    private fun applyLabelToMessages(options: ObservableList<MailLabel>, messages: List<MailMessage>, i: Int) {
        val labelChoosen = options[i]
        val labelName = labelChoosen.name

        // Labels are matched by name in each message's own account, so a message whose account has
        // no label of that name is skipped.
        for (message in messages) {
            val label = ArrayList(MailManager.getMailStorage().labels.getSortedLabels(message.fkMailAccount)).firstOrNull {
                it -> StringUtils.equals(it.name, labelName)
            }
            if (label != null) {
                applyLabel(message, label, message)
            }
        }
    }

    private fun uploadMessageLabels(mail: MailMessage) {
        try {
            MailManager.syncAccountNow(MailManager.getMailStorage().accountStore.getByPk(mail.fkMailAccount))
        } catch (e1: MessagingException) {
            DialogUtils.logError("Mail Upload Label", e1)
        }
    }

}
