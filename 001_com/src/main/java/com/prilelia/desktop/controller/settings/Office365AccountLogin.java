/*
 * Office 365 browser login used to add or refresh a tasks account. When the token and username
 * arrive, it stores them through AccountManager for the held account and announces an update if
 * that account already existed. It then starts a manual sync with a one-shot
 * Office365SyncDoneListener, which runs onLoginDone after the filter model next changes.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.persistency.ObservableDbList;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365AccountLogin extends Office365BrowserLoginController {

    private TasksAccount account;
    final Runnable onLoginDone;

    Office365AccountLogin(LayoutContext programSettings, Runnable callback, Window owner, String title, Pane mainLayout, String loginHint, TasksAccount a, Runnable onLoginDone) {
        // Only the login hint is passed to the superclass; callback, title and mainLayout go up as
        // null.
        super(programSettings, null, owner, null, null, loginHint);
        this.account = a;
        this.onLoginDone = onLoginDone;
    }

    @Override
    public final void onAccountReady(OAuthToken token, String username) {
        Office365AccountLogin login = this;
        AccountManager.getInstance(login.programSettings.bundle);
        AccountManager.addOffice365TasksAccount(username, token, login.programSettings, login.account);
        if (login.account != null) {
            ObservableDbList accounts;
            ((accounts = login.programSettings.database.getNetworkService().accounts)).getItems().notifyUpdated(login.account);
        }
        login.programSettings.actions.getFilterModel().addListener(new Office365SyncDoneListener(login));
        login.programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);
    }

}
