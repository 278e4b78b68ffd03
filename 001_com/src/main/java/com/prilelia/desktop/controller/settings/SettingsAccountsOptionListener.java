/*
 * Maps the numeric id of a chosen menu option to the SettingsAccountsController static method that
 * starts adding that kind of account. Apart from id 0 and id 1, every branch passes the
 * controller, its programSettings, and the window of the toolbar's scene as the owner. The toolbar
 * must therefore already be in a scene when one of those options is picked. Ids 2 to 12 all open
 * the same CalDAV setup and differ only in the AccountOptions value.
 */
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

        // Ids run from 0 to 18. There is no default branch, so any other id does nothing.
        switch (id) {

            case 0:
            // Id 0 does not pass the controller itself; it gives only programSettings, a null
            // second argument and the window.
            SettingsAccountsController.createNewGoogleAccount(controller.programSettings, null, controller.toolbar.getScene().getWindow());
            break;
            case 1:
            // Id 1 takes only the controller, with no context or window argument.
            SettingsAccountsController.addEvernoteAccount(controller);
            break;
            case 2:
            // From here through id 12 only AccountOptions varies. In CalDAVCreateListener, CARDDAV
            // (id 3) and ICLOUD_CARDDAV (id 7) are the values routed to addCardDAVAccount; the
            // rest are added as CalDAV.
            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.CALDAV);
            break;


            case 3:
            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.CARDDAV);
            break;
            case 4:
            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.YAHOO);
            break;
            case 5:
            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.FRUUX);

            break;
            case 6:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.ICLOUD);
            break;
            case 7:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.ICLOUD_CARDDAV);
            break;
            case 8:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.BAIKAL);
            break;
            case 9:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.GMX);
            break;
            case 10:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.GMX_COM);
            break;
            case 11:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.NEXTCLOUD);
            break;
            case 12:

            SettingsAccountsController.addCalDAVAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow(), SetupCalDAVAccountController.AccountOptions.OWNCLOUD);
            break;
            case 13:
            // Ids 13 to 15 call addExchangeAccount, addOffice365Account and addGraphAccount. Each
            // takes the same three arguments as the CalDAV cases but no options value.
            SettingsAccountsController.addExchangeAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 14:
            SettingsAccountsController.addOffice365Account(controller, controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 15:
            SettingsAccountsController.addGraphAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 16:
            // Ids 16 to 18 call addLocalAccount, addWebCalAccount and addLocalSyncAccount with
            // that same three-argument pattern.
            SettingsAccountsController.addLocalAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 17:
            SettingsAccountsController.addWebCalAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
            case 18:
            SettingsAccountsController.addLocalSyncAccount(controller, controller.programSettings, controller.toolbar.getScene().getWindow());
            break;
        }


    }
}
