/*
 * Controller for a window that lists every label in MailManager's storage, draws each row with
 * MailLabelCellFactory and hides the window on close.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListView

class HiddenLabelsController: Initializable {

    @FXML
    lateinit var listViewLabels: ListView<MailLabel>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // The view uses the storage's own observable list, so later changes to that list appear
        // without reloading.
        listViewLabels.items = MailManager.mailStorage.labels.items
        listViewLabels.cellFactory = MailLabelCellFactory()
    }

    fun onClose(actionEvent: ActionEvent) {
        listViewLabels.scene.window.hide()
    }
}
