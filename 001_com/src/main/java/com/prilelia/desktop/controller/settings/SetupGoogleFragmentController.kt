/*
 * Controller for an FXML fragment whose check boxes select which Google data to set up: calendars,
 * tasks, contacts, emails and attachments.
 */
package com.prilelia.desktop.controller.settings

import java.net.URL
import java.util.ResourceBundle

import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox

class SetupGoogleFragmentController : Initializable {

    @FXML
    lateinit var checkGoogleCalendars: CheckBox
    @FXML
    lateinit var checkGoogleTasks: CheckBox
    @FXML
    lateinit var checkGoogleContacts: CheckBox
    @FXML
    lateinit var checkGoogleEmails: CheckBox
    @FXML
    lateinit var checkGoogleAttachments: CheckBox

    override fun initialize(location: URL?, resources: ResourceBundle) {
        // Uses the bundle's localized attachments label with " (Google Drive)" appended; if the
        // key maps to "Attachments", the check box reads "Attachments (Google Drive)".
        checkGoogleAttachments.text = "${resources.getString("attachments")} (Google Drive)"
    }
}
