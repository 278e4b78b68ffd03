/*
 * Shows a mail message's MIME structure as a tree. Setting a message exports and parses its raw
 * form on an io thread, maps the parsed message into tree items, and hands the result back on the
 * JavaFX thread. Selecting a tree node goes to a listener that displays that part.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.LabeledPart
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.mails.MessageParser
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextArea
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javax.mail.Part
import javax.mail.internet.InternetHeaders
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMultipart

class MailStructureController : Initializable {
    @FXML
    lateinit var treeViewMailStructure: TreeView<LabeledPart>

    @FXML
    lateinit var textAreaMailElement: TextArea

    @FXML
    lateinit var progressIndicator: ProgressIndicator

    /**
     * Setting null stores it and starts nothing; each non-null value starts a new load, and no
     * subscription is kept, so a load still running is not cancelled when the message changes.
     */
    var mailMessage: MailMessage? = null
        set(value) {
            field = value
            value?.also { mail ->
                Single.fromCallable {
                    val out = ByteArrayOutputStream()
                    // The !! throws when no account matches fkMailAccount; that exception is
                    // raised inside the callable, on the io thread.
                    MailManager.getSyncAdapterFor(MailManager.mailStorage.accountStore.getByPk(mail.fkMailAccount)!!).exportMessage(mail, out)
                    MessageParser.parseMimeMessage(out.toByteArray())
                }.subscribeOn(Schedulers.io())
                        .map(MailMessageTreeMapper(this))
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe(MailTreeRootUpdater(this))
            }
        }

    /**
     * Builds one node per part, recursing into every body part of a multipart. The label joins the
     * content type with the raw Content-Type header values; with no such header the parentheses
     * are empty, e.g. "text/plain ()".
     */
    internal fun getNodesForContent(content: Part): TreeItem<LabeledPart> {
        val currentNode = TreeItem(LabeledPart(content.contentType + " (" + (content.getHeader("Content-Type")?.joinToString() ?: "") + ")", content))

        try {
            (content.content as? MimeMultipart)?.also {
                for (i in 0 until it.count) {
                    currentNode.children.add(getNodesForContent(it.getBodyPart(i)))
                }
            }
        } catch (e : UnsupportedEncodingException) {
            // Content that cannot be decoded is shown as one raw part.
            ByteArrayOutputStream().also {
                content.writeTo(it)
                // writeTo emits the part's headers and its body, so all of it becomes the body of
                // a new part that has no headers.
                val fullMessage = MimeBodyPart(InternetHeaders(), it.toByteArray())

                currentNode.children.add(TreeItem(LabeledPart("", fullMessage)))
            }
        }

        return currentNode
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        treeViewMailStructure.selectionModel.selectedItemProperty().addListener(MailPartTextDisplay(this))
    }
}
