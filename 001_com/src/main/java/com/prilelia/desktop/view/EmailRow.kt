/*
 * Shows one linked mail message in a list-item layout loaded from FXML. It looks the message up in
 * local mail storage by message id and, if it is not there, fetches it in the background. While
 * the fetch runs, a progress indicator is shown, and the result is handled on the JavaFX thread.
 * showMessage records the message and passes it with its labels to the controller. showError hands
 * a failure to the controller, and clicks go to a MailClickHandler built with this row.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.mails.MailListViewItem
import com.prilelia.desktop.view.modularlayout.LayoutContext

import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers

import javafx.fxml.FXMLLoader
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane

class EmailRow(val linkedEmailContent: String, val programSettings: LayoutContext) : StackPane() {

    /**
     * Stays null until a message is shown, and only showMessage sets it.
     */
    internal var currentMessage: MailMessage? = null
    private lateinit var listItem: MailListViewItem


    init {
        val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/maillistviewitem.fxml"), programSettings.bundle)
        val listItemRoot = loader.load<Pane>()
        children.add(listItemRoot)
        // listItem is set right after loading because showMessage and showError both use it.
        listItem = loader.getController()
        listItem.removeLeftSpace()

        val msg = MailManager.getMailStorage().messages.findByMessageId(null, linkedEmailContent)
        if (msg != null) {
            showMessage(msg)
        } else {
            val progressIndicator = ProgressIndicator()
            children.add(progressIndicator)

            // The fetch runs on an io thread, and the result is handled on the JavaFX thread
            // because it changes children and the controller.
            Single.fromCallable { MailManager.getMessageById(null, linkedEmailContent, null) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(JavaFxScheduler.platform())

                    .subscribe { newMessage, t ->
                        children.remove(progressIndicator)
                        // The indicator has already been removed before either the message or the
                        // error is shown.
                        if (t == null && newMessage != null) {
                            showMessage(newMessage)
                        } else if (t != null) {
                            showError(t)
                        }
                    }
        }

        setOnMouseClicked(MailClickHandler(this))
    }

    internal fun showMessage(message: MailMessage) {
        this.currentMessage = message
        // The message's labels are looked up from mail storage each time a message is shown.
        listItem.setData(message, MailManager.getMailStorage().labelMessages.getMessageLabels(message), programSettings, MailThread(), message.fkMailAccount)
    }

    internal fun showError(e: Throwable) {
        listItem.showError(e)
    }
}
