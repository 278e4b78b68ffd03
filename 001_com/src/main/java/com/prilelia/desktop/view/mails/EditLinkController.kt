package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import org.apache.commons.lang.StringUtils

class EditLinkController : Initializable {

    @FXML
    lateinit var tfText: TextField

    @FXML
    lateinit var tfAddress: TextField

    @FXML
    lateinit var radioWeb: RadioButton

    @FXML
    lateinit var radioEmail: RadioButton

    private var linkListener: MailLinkListener? = null

    /**
     * The focus request is deferred until after FXML initialisation has returned, so it runs on a
     * later pass of the FX thread.
     */
    override fun initialize(location: URL?, resources: ResourceBundle?) {
        AppUtils.attachKeyLogger(tfText)
        AppUtils.attachKeyLogger(tfAddress)

        Platform.runLater { focusText(this) }
    }

    fun onCancel(actionEvent: ActionEvent) {
        tfText.scene.window.hide()
    }

    /**
     * The window is hidden before the listener runs. StringUtils.trim returns null for null text
     * instead of throwing. Without a listener, saving only closes the window.
     */
    fun onSave(actionEvent: ActionEvent) {
        tfText.scene.window.hide()
        linkListener?.let {
            val text = StringUtils.trim(tfText.text)
            val address = StringUtils.trim(tfAddress.text)
            it.onLinkOpened(text, address, radioEmail.isSelected )
        }
    }

    /**
     * Must be called after FXML injection because it writes to the injected controls. Exactly one
     * of the two radio buttons ends up selected.
     */
    fun setData(text: String, address: String, isEmail: Boolean, linkEditListener: MailLinkListener) {
        tfText.text = text
        tfAddress.text = address
        radioWeb.isSelected = !isEmail
        radioEmail.isSelected = isEmail
        this.linkListener = linkEditListener
    }

    companion object {

        private fun focusText(controller: EditLinkController) {
            controller.tfText.requestFocus()
        }

    }
}
