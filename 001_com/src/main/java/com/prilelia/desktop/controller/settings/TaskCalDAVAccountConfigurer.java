/*
 * Sets up a SetupCalDAVAccountController to add a tasks account. It passes on the AccountOptions
 * and installs a TaskCalDAVCreateListener, which reads this object's package-visible fields
 * through its parent reference on submit.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

final class TaskCalDAVAccountConfigurer implements ControllerConfigurator {

    /**
     * TaskCalDAVCreateListener reads programSettings for the addCalDAVTasksAccount call and for
     * starting the sync, and reads controller for its bundle.
     */
    final LayoutContext programSettings;
    final SettingsTaskAccountsController controller;
    final SetupCalDAVAccountController.AccountOptions accountOptions;

    TaskCalDAVAccountConfigurer(SettingsTaskAccountsController controller, SetupCalDAVAccountController.AccountOptions accountOptions, LayoutContext programContext) {

        this.controller = controller;
        this.accountOptions = accountOptions;
        this.programSettings = programContext;

    }

    @Override
    public void configureController(Object controller) {
        SetupCalDAVAccountController cdc = (SetupCalDAVAccountController)controller;

        cdc.setAccountOptions(accountOptions);
        cdc.setCreateAccountListener(new TaskCalDAVCreateListener(this));

    }

}
