/*
 * Adds an Exchange account from the entered username and passwords for the accounts settings
 * screen. It arms a one-shot refresh of the accounts list, adds the account through
 * AccountManager.addExchangeAccount, attaches the refresh to the filter model, and starts a manual
 * sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import org.jetbrains.annotations.NotNull;

final class SettingsAccountCreateListener implements AccountCreator {
    private LayoutContext programSettings;
    private SettingsAccountsController controller;

    SettingsAccountCreateListener(SettingsAccountsController controller, LayoutContext programSettings) {
        this.controller = controller;
        this.programSettings = programSettings;
    }

    @Override
    public void createAccount(@NotNull String username, @NotNull String password, @NotNull String expectedPassword) {

            // The lambda unregisters itself through controller.refreshCallback, so it refreshes
            // once. The field must still refer to it when it fires.
            controller.refreshCallback = () -> {
                controller.refreshAccounts(programSettings.bundle);
                programSettings.actions.getFilterModel().removeListener(controller.refreshCallback);
            };


            AccountManager.getInstance(controller.bundle);
            AccountManager.addExchangeAccount( username, password, expectedPassword,
                    programSettings );

            if (controller.refreshCallback != null) {
                // The listener is attached after the account is added but before startSync is
                // called.
                programSettings.actions.getFilterModel().addListener(controller.refreshCallback);
            }

            programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);

        }

}
