package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.foundation.OptionSelectionListener;

final class SettingsAccountsOptionListener implements OptionSelectionListener {
    private SettingsAccountsController controller;


    SettingsAccountsOptionListener(SettingsAccountsController controller) {

        this.controller = controller;

    }

    @Override
    public void optionSelected(int id) {

        switch (id) {

            case 0:
            SettingsAccountsController.createNewGoogleAccount(controller.programSettings, null, controller.toolbar.getScene().getWindow());
            break;
            case 1:
            controller.createNewOffice365Account();
            break;
            case 2:
            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.CALDAV);
            break;


            case 3:
            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.CARDDAV);
            break;
            case 4:
            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.YAHOO);
            break;
            case 5:
            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.FRUUX);

            break;
            case 6:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.ICLOUD);
            break;
            case 7:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.ICLOUD_CARDDAV);
            break;
            case 8:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.BAIKAL);
            break;
            case 9:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.GMX);
            break;
            case 10:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.GMX_COM);
            break;
            case 11:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.NEXTCLOUD);
            break;
            case 12:

            controller.createNewCalDAVAccount(controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.OWNCLOUD);
            break;
            case 13:
            controller.createNewBabyAccount(controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 14:
            controller.createNewAirmailAccount(controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 15:
            controller.createNewMyCubeAccount(controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 16:
            controller.createNewRememberTheMilkAccount(controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 17:
            controller.createNewHooAccount(controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 18:
            controller.createNewTodoistAccount(controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
        }


    }
}
