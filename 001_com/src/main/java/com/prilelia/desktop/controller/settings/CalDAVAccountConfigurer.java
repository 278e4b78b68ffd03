/*
 * Configures a SetupCalDAVAccountController for one kind of DAV account. It passes on the layout
 * context and the chosen AccountOptions. It also installs a CalDAVCreateListener, which later
 * reads this object's fields through its parent reference when the form is submitted.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

final class CalDAVAccountConfigurer implements ControllerConfigurator {

    /**
     * These fields are package-visible and final because CalDAVCreateListener reads all three
     * through its parent field after construction.
     */
    final LayoutContext programSettings;
    final SettingsAccountsController controller
            ;
    final
    SetupCalDAVAccountController.AccountOptions accountOptions;

    CalDAVAccountConfigurer(SettingsAccountsController controller, LayoutContext programContext, SetupCalDAVAccountController.AccountOptions accountOptions) {

        this.controller = controller;
        this.programSettings = programContext;
        this.accountOptions = accountOptions;

    }

    @Override
    public void configureController(Object controller) {
            SetupCalDAVAccountController cdc = (SetupCalDAVAccountController)controller;

        cdc.setProgramSettings(programSettings);
        cdc.setAccountOptions(accountOptions);
        cdc.setCreateAccountListener(new CalDAVCreateListener(this));

    }

}
