/*
 * Handles the submit of the DAV setup form. It first arms a one-shot refresh of the accounts list.
 * It then adds the account through AccountManager as either CardDAV or CalDAV, chosen from the
 * parent's options, registers the refresh on the filter model and starts a manual sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.controller.AccountEntryCallback;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.SyncType;

final class CalDAVCreateListener implements AccountEntryCallback {
    private CalDAVAccountConfigurer parent;

    CalDAVCreateListener(CalDAVAccountConfigurer parent) {
        this.parent=parent;
    }

    @Override
    public void submit(String url, String userName, String password, int userAgreedToProblemsWithSslHosts, boolean usePreemptiveAuthentication) {
            // The lambda refreshes the list once and then removes whatever
            // controller.refreshCallback holds when it runs. The field must therefore still refer
            // to this lambda at that moment.
            parent.controller.refreshCallback = () -> {
                parent.controller.refreshAccounts(parent.programSettings.bundle);
                parent.programSettings.actions.getFilterModel().removeListener(parent.controller.refreshCallback);
            };

            // Only CARDDAV and ICLOUD_CARDDAV go to addCardDAVAccount. Every other option, for
            // example CALDAV, YAHOO or NEXTCLOUD, falls to addCalDAVAccount. In both branches
            // getInstance's result is not used.
            if (parent.accountOptions == SetupCalDAVAccountController.AccountOptions.CARDDAV || parent.accountOptions == SetupCalDAVAccountController.AccountOptions.ICLOUD_CARDDAV) {
                AccountManager.getInstance(parent.controller.bundle);
                AccountManager.addCardDAVAccount(url, userName, password, userAgreedToProblemsWithSslHosts, usePreemptiveAuthentication, parent.programSettings, parent.accountOptions);

            } else {

                AccountManager.getInstance(parent.controller.bundle);
                AccountManager.addCalDAVAccount(url, userName, password, userAgreedToProblemsWithSslHosts, usePreemptiveAuthentication, parent.programSettings, parent.accountOptions);

            }

            if (parent.controller.refreshCallback != null) {
                parent.programSettings.actions.getFilterModel().addListener(parent.controller.refreshCallback);
                }

        parent.programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);


        }

}
