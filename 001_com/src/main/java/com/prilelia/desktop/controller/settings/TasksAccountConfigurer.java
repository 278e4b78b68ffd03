/*
 * Lets a ChangePasswordController edit a TasksAccount's password. It fills in the current username
 * and password, then tests each candidate password by connecting a CalDavClient to the account's
 * URL. On confirmation, it stores the new password and adds the account to the network service's
 * account list.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.common.http.HttpStatusException;
import com.prilelia.desktop.foundation.ControllerConfigurator;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.CalDavClient;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

final class TasksAccountConfigurer implements ControllerConfigurator {

    private LayoutContext programSettings;
    private TasksAccount account;

    TasksAccountConfigurer(LayoutContext programSettings, TasksAccount account) {

        this.programSettings = programSettings;
        this.account = account;

    }

    @Override
    public void configureController(Object controller) {

        ChangePasswordController pwc = (ChangePasswordController)controller;

        pwc.setProgramSettings(programSettings);

        pwc.setUsernamePassword(account.getUsername(), account.getPassword(new UiUtils<>()));
        // Returns true only if connect completes. An HTTP 401 shows the localized wrongpwdmsg
        // message. Any other HTTP status or exception shows the error itself. Every failure prints
        // the stack trace and returns false.
        pwc.setCanSaveCheckListener(password -> {
            try {

                // The client is built with the candidate password rather than the stored one, and
                // with the account's subtype and SSL-problem setting.
                CalDavClient c = new CalDavClient(account.getUsername(), password, account.getUrl(), account.getAccountSubType(), account.isIgnoreSSLHostProblems(), programSettings.database);
                c.connect(0);

                // Try to log in with the new password. If unsuccessful, save button is disabled.
                return true;

            } catch (HttpStatusException e) {
                e.printStackTrace();

                    if (e.getStatusCode() == 401) {

                        DialogUtils.showError(programSettings.bundle.getString("wrongpwdmsg"));
                        return false;

                    } else {
                        DialogUtils.showError(e);
                        return false;
                    }
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showError(e);
                return false;

            }
        });

        pwc.setPasswordChangedListener(newPassword -> {

            account.setPassword(new UiUtils<>(), newPassword);
            // Only the network service's list is updated here, not AccountManager as in
            // AccountPasswordConfigurer.
            programSettings.database.getNetworkService().accounts.getItems().add(account);

        });

    }

}
