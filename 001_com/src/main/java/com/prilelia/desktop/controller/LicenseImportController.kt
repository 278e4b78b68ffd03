/*
 * Backs a dialog that offers to import a license. It holds the program settings it is given and
 * shows a name in a label. On import it stores the account id, asks for a license refresh, opens a
 * confirmation dialog and then closes its own window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.network.calengooserver.PrileliaLicense
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

class LicenseImportController : ProgramSettingsAware2, Initializable {
    private val programSettingsHolder = ProgramSettingsHolder()

    fun getProgramSettings(): LayoutContext = programSettingsHolder.programSettings
    override fun setProgramSettings(programSettings: LayoutContext) {
        programSettingsHolder.programSettings = programSettings
    }

    @FXML
    lateinit var labelLicenseName: Label

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    /**
     * Both must be assigned before onImport runs; reading either one while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountID: String
    lateinit var license: PrileliaLicense

    fun setName(name: String) {
        labelLicenseName.text = name
    }

    fun onImport(e: ActionEvent) {
        PropertyUtils.setProperty("cgsaccid", accountID)
        getProgramSettings().actions.refreshLicense()
        // The confirmation dialog's controller receives the license's full name, which need not be
        // the name passed to setName here.
        DialogUtils.openDialog(getProgramSettings().bundle.getString("importlicense"), "/com/prilelia/desktop/controller/licenseimported.fxml", getProgramSettings(), { controller: LicenseImportedController ->
            controller.setName(license.fullName) }, true)
        // Closes whichever window holds the label, so the label must be part of a shown scene.
        labelLicenseName.scene.window.hide()
    }

    fun onClose(e: ActionEvent) {
        labelLicenseName.scene.window.hide()
    }
}
