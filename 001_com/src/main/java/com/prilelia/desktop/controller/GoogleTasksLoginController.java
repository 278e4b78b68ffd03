/*
 * Signs a TasksAccount into Google Tasks alone through the base browser flow, asking only for
 * tasks and email scopes. It always shows its own stage, because both constructors pass a null
 * container. The username serves as login hint and as the address in the "please sign in" message.
 * onAccountReady fills the account's OAuth fields, marks it as a new Google Tasks account and
 * saves it to the Database. It then adds the account to the task sync service's observed list, or
 * signals an update if the list already contains it, before starting a manual sync and running
 * onComplete.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion;
import com.prilelia.desktop.network.TaskSyncManager;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.ObservableDbList;
import com.prilelia.desktop.persistency.ObservableEntityList;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import app.content.UiUtils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

/**
 * A popup controller for adding a new account for new Google tasks (not connected to Google Calendar).
 */
public class GoogleTasksLoginController extends GoogleBrowserLoginController {

    private TasksAccount account;

    /**
     * No completion callback; account must be non-null because its username is read here.
     */
    public GoogleTasksLoginController(TasksAccount account, LayoutContext programSettings, Window window) throws IOException {
        super(programSettings, null, window, StringUtils.isBlank(account.getUsername()) ? null : ContactTextUtils.formatMessage(programSettings.bundle.getString("pleasesigninaccount"), account.getUsername()), null);
        this.account = account;
        applyLoginHint(account);
    }

    public GoogleTasksLoginController(TasksAccount account, LayoutContext programSettings, Window window, Runnable onComplete) {
        // Same as the other constructor but with a completion callback.
        super(programSettings, onComplete, window, StringUtils.isBlank(account.getUsername()) ? null : ContactTextUtils.formatMessage(programSettings.bundle.getString("pleasesigninaccount"), account.getUsername()), null);
        this.account = account;
        applyLoginHint(account);
    }

    private void applyLoginHint(TasksAccount account) {
        // A blank username leaves the hint unset.
        if (account != null && !StringUtils.isBlank(account.getUsername())) {
            loginHint = account.getUsername();
        }
    }

    @Override
    protected final String getScope() {
        return "https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/userinfo.email";
    }

    @Override
    protected final void onAccountReady(OAuthToken oauthToken, String emailaddress) {
        Logger.getGlobal().log(Level.INFO, "Create task account.");

        account.setUsername(emailaddress);
        account.setName(emailaddress);
        account.setOauth2accesstoken(oauthToken.accessToken, new UiUtils<>());
        // Expiry is kept 10 seconds early: an expiresIn of 3600 gives now plus 3,590,000 ms.
        account.setOauth2expireson(new Date(new Date().getTime() + (oauthToken.expiresIn - 10) * 1000L));
        account.setOauth2keyversion(KeyVersion.V1.ordinal());
        account.setOauth2refreshtoken(oauthToken.refreshToken, new UiUtils<>());
        account.setOauth2tokentype(oauthToken.tokenType);
        account.setAccountType(TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW);
        // Persisted before the observed list is updated.
        Database.getInstance().save(account);

        TaskSyncManager networkService = CalendarDataManager.getInstance(resourceBundle, programSettings.actions).getNetworkService();
        ObservableDbList accounts = networkService.accounts;
        ObservableEntityList items = accounts.getItems();
        // An account already in the list, as when signing an existing account in again, is
        // signalled as updated instead of added a second time.
        if (!items.contains(account)) {
            items.add(account);
        } else {
            items.notifyUpdated(account);
        }
        // The sync starts after the list includes the account.
        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
