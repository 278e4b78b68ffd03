/*
 * Controller for the confirmation shown after a license import: it puts a given name in a label
 * and closes the label's window when asked.
 */
package com.prilelia.desktop.controller

import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

class LicenseImportedController : Initializable {
    @FXML
    lateinit var labelLicenseName: Label

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun setName(name: String) {
        labelLicenseName.text = name
    }


    fun onClose(e: ActionEvent) {
        labelLicenseName.scene.window.hide()
    }
}
