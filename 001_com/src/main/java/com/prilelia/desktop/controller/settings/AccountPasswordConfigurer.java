/*
 * Lets a ChangePasswordController edit one stored Account's password. It fills the dialog with the
 * account's current username and password. When a new password is confirmed, it writes the
 * password into the same Account object and passes that object to AccountManager.addAccount.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

final class AccountPasswordConfigurer implements ControllerConfigurator {

    private LayoutContext programSettings;
    private Account account;

    AccountPasswordConfigurer(LayoutContext programSettings, Account account) {

        this.programSettings = programSettings;
        this.account = account;

    }

    @Override
    public void configureController(Object controller) {

        ChangePasswordController pwc = (ChangePasswordController)controller;

        pwc.setProgramSettings(programSettings);

        pwc.setUsernamePassword(account.getUsername(), account.getPassword(new UiUtils<>()));
        // Runs once the dialog reports a confirmed change. The captured account instance is
        // changed in place and then re-added, so no copy of the account is made here.
        pwc.setPasswordChangedListener(newPassword -> {

            account.setPassword(new UiUtils<>(), newPassword);
            AccountManager.getInstance(programSettings.bundle).addAccount(account);

        });

    }

}
