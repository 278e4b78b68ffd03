/*
 * When the form is submitted, adds a CalDAV tasks account with the entered URL and credentials
 * through AccountManager.addCalDAVTasksAccount, then starts a manual sync. Unlike
 * CalDAVCreateListener, it arms no refresh of the account list.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.AccountEntryCallback;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.SyncType;

final class TaskCalDAVCreateListener implements AccountEntryCallback {
    private TaskCalDAVAccountConfigurer parent;

    TaskCalDAVCreateListener(TaskCalDAVAccountConfigurer parent) {
        this.parent=parent;
    }

    @Override
    public void submit(String url, String userName, String password, int userAgreedToProblemsWithSslHosts, boolean usePreemptiveAuthentication) {
            AccountManager.getInstance(parent.controller.bundle);
            // The argument order differs from addCalDAVAccount: here the layout context comes
            // before the preemptive-authentication flag.
            AccountManager.addCalDAVTasksAccount(url, userName, password, userAgreedToProblemsWithSslHosts, parent.programSettings, usePreemptiveAuthentication, parent.accountOptions);

            parent.programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);

        }

}
