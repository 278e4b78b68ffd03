/*
 * Imports a license from a link the user pastes or that is prefilled from the clipboard. It reads
 * the "account" query value from the link, checks it with the license server, and only on a valid
 * state stores the id, refreshes the license and opens a confirmation dialog. initialize must have
 * run before onImport, since onImport uses the resource bundle stored there.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.network.calengooserver.LicenseServerManager
import com.prilelia.desktop.network.calengooserver.LicenseServerManager.LicenseState
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.TextField
import javafx.scene.input.Clipboard
import org.apache.commons.lang.StringUtils

class ImportLicenseController : ProgramSettingsAware2, Initializable {

    private val settingsHolder = ProgramSettingsHolder()

    val programSettings: LayoutContext
        get() = settingsHolder.programSettings
    override fun setProgramSettings(value: LayoutContext) { settingsHolder.programSettings = value }

    @FXML
    lateinit var textFieldLicenseLink: TextField

    lateinit var resources: ResourceBundle

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // The bundle is required here and later supplies the confirmation dialog title.
        this.resources = resources!!

        val clipboard = Clipboard.getSystemClipboard()
        if (clipboard.hasString()) {
            val clipboardText = clipboard.string
            // Only clipboard text containing "account=" is taken as a likely license link.
            if (clipboardText != null && clipboardText.contains("account=")) {
                textFieldLicenseLink.text = clipboardText
            }
        }
    }

    fun onImport(e: ActionEvent) {
        val link = textFieldLicenseLink.text
        // Everything after the first "?" is treated as the query; a link without one gives an
        // empty query.
        val query = StringUtils.substringAfter(link, "?")
        val account = ContactTextUtils.decodeUrlQuery(query)["account"]

        // The server request is made directly in the button handler, with no background scheduler.
        val licenseResult = LicenseServerManager.requestLicenseFor(account)

        // Only the two license states are accepted, even one whose updates have expired; any other
        // state shows an error and keeps this dialog open.
        if (licenseResult.state == LicenseState.LICENSE_BUT_UPDATES_EXPIRED ||
            licenseResult.state == LicenseState.LICENSE_WITH_UPDATES) {
            // Valid license
        } else {
            DialogUtils.showError("Incorrect URL")
            return
        }

        textFieldLicenseLink.scene.window.hide()

        // The account id is persisted before the refresh so that refreshLicense can pick it up.
        PropertyUtils.setProperty("cgsaccid", account)
        programSettings.actions.refreshLicense()

        DialogUtils.openDialog(
            resources.getString("importlicense"),
            "/com/prilelia/desktop/controller/licenseimported.fxml",
            programSettings,
            { controller: LicenseImportedController ->
                controller.setName(StringUtils.trim(StringUtils.defaultString(licenseResult.firstName) + " " + StringUtils.defaultString(licenseResult.lastName)))
            },
            true
        )
    }

    fun onCancel(e: ActionEvent) {
        textFieldLicenseLink.scene.window.hide()
    }
}
