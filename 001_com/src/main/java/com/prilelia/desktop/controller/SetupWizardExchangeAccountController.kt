/*
 * Reuses the Exchange account setup dialog inside the wizard; closing it switches the wizard to
 * its DESIGN pane and refreshes the panes.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SetupExchangeAccountController

class SetupWizardExchangeAccountController(private val setupController: SetupController) :
        SetupExchangeAccountController() {
    override fun onCloseWindow() {
        setupController.visiblePane = SetupController.VisiblePane.DESIGN
        setupController.refreshPanes()
    }
}
