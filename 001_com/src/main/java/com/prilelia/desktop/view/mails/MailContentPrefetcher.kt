/*
 * Loads a mail message's body in the background and then shows it in the email view on the JavaFX
 * thread. The run method fetches content only when the message lacks it, through the Gmail API for
 * Google IMAP accounts or through the account's sync adapter otherwise, and posts the result with
 * Platform.runLater. The cancelled flag, set by cancel, keeps a finished or failed load from
 * updating the view after the caller has moved on; cancel also hides the progress indicator
 * itself.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.gmail.GMailApi
import com.prilelia.desktop.network.gmail.GmailSyncAdapter
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.imap.ImapAbortException
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailManager.LoadMailParts
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.persistency.CalendarDataManager
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.logging.Logger
import javax.mail.Session
import javax.mail.internet.MimeMessage

internal class MailContentPrefetcher(private val view: EmailView, var mailMessage: MailMessage): Runnable {

    /**
     * Read by run before each UI update; once true, neither the message nor an error text is
     * shown.
     */
    private var cancelled = false

    fun cancel() {
        cancelled = true
        DialogUtils.runOnFxThread(Runnable {
            view.progressLoadMail.isVisible = false
        })
    }

    override fun run() {
        try {
            // Messages whose content is already stored skip all network work and go straight to
            // display.
            if (!mailMessage.isContentDownloaded) {
                Logger.getGlobal().info("Prefetch contents load message contents fast")
                // If the account is missing, the non-null assertion throws and the generic catch
                // below shows an error instead.
                val account = MailManager.mailStorage.accountStore.getByPk(mailMessage.fkMailAccount)!!
                if (account.accountType == MailAccountType.GOOGLE_IMAP) {
                    val adapter = GmailSyncAdapter(account, MailManager.mailStorage)
                    val received = GMailApi.fetchRawMessage(GmailSyncAdapter.getAccessToken(adapter.mailAccount), mailMessage.mailId)
                    val mailSession = Session.getInstance(System.getProperties(), null)
                    // The Gmail API returns the message as URL-safe Base64, which is decoded and
                    // parsed as a MIME message before conversion.
                    val decoder = MimeMessage(mailSession, ByteArrayInputStream(Base64.getUrlDecoder().decode(received.raw)))
                    mailMessage.takeContentFrom(((MailManager
                        .getSyncAdapterFor(account) as IMAPSync)
                        .toMailMessage(decoder, true, true, true, null)
                            ))
                    MailManager.mailStorage.messages.save(mailMessage)
                }
                else {
                    // The first label of the message picks the folder to load from; a message
                    // without labels falls back to All.
                    val label = MailManager.mailStorage.labelMessages.getMessageLabels(mailMessage).let {
                        if (it.size > 0) it.first().name else "All"
                    }
                    mailMessage.takeContentFrom(
                        MailManager.getSyncAdapterFor(account)
                            .loadMessageParts(
                                mailMessage,
                                if (account.accountType == MailAccountType.GOOGLE_IMAP) "All" else label,
                                LoadMailParts.ONLY_CONTENT, true
                            )
                    )
                }
            }
            if (!cancelled) {
                javafx.application.Platform.runLater {
                    view.progressLoadMail.isVisible = false
                    view.showMessage(mailMessage, true)
                }
            }
        }
        catch (e: ImapAbortException) {
            e.printStackTrace()
            javafx.application.Platform.runLater {
                view.progressLoadMail.isVisible = false
                if (!cancelled) {
                    // Message not found, refresh emails.
                    CalendarDataManager.backgroundExecutor.submit {
                        try {
                            MailManager
                                .syncMails(null, MailSyncOptions(true, false))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    view.htmlContent = "<div>Message not found, refreshing emails.</div>"
                    view.refreshContent()
                }
            }
            return
        }
        catch (e: Exception) {
            e.printStackTrace()
            javafx.application.Platform.runLater {
                view.progressLoadMail.isVisible = false
                if (!cancelled) {
                    view.htmlContent = "<div>Error loading message: ${e}</div>"
                    view.refreshContent()
                }
            }
            return
        }
    }
}
