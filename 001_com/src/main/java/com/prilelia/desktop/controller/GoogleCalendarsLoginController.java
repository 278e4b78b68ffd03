/*
 * Signs an existing Account into Google with calendar, tasks, email, contacts and drive scopes
 * through the base browser flow. The constructor shows a "please sign in" message when the account
 * has a stored email and uses the username as login hint. onAccountReady rejects a sign-in with a
 * different address than the stored one; otherwise it fills the account's OAuth fields and passes
 * it to saveAccount. saveAccount adds it to the AccountManager and then, on the FX thread, starts
 * a manual sync and runs onComplete.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import app.content.UiUtils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A popup controller for adding a new account with Google Calendar + tasks + contacts.
 */
public class GoogleCalendarsLoginController extends GoogleBrowserLoginController {

    private Account account;

    public GoogleCalendarsLoginController(Account account, LayoutContext programSettings, Runnable onComplete, Window window, @Nullable Pane container) throws IOException {
        // account must be non-null, since its email is read while building the base constructor
        // arguments.
        super(programSettings, onComplete, window, StringUtils.isBlank(account.getUserEmail()) ? null :
                ContactTextUtils.formatMessage(programSettings.bundle.getString("pleasesigninaccount"), account.getUserEmail()), container);
        this.account = account;

        if (account != null && !StringUtils.isBlank(account.getUsername())) {
            // Set after the base constructor returns; buildAuthUrl reads it only when signIn runs,
            // which the base constructor delays by two seconds.
            loginHint = account.getUsername();
        }
    }

    @Override
    protected final void onAccountReady(OAuthToken oauthToken, String emailaddress) {
        Logger.getGlobal().info("Creating new Google account");

        // A blank stored email accepts any address; a mismatch shows an error and runs onComplete
        // without saving anything.
        if (!StringUtils.isBlank(account.getUserEmail()) && !StringUtils.equals(account.getUserEmail(), emailaddress)) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setContentText(ContactTextUtils.formatMessage(programSettings.bundle.getString("loginentereddifferentemailaddress"), account.getUserEmail(), emailaddress));
            alert.showAndWait();
            if (onComplete != null) {
                onComplete.run();
            }
        } else {
            account.setUsername(emailaddress);
            account.setName(emailaddress);
            account.setOauth2accesstoken(oauthToken.accessToken, new UiUtils<>());
            // Expiry is kept 10 seconds early: an expiresIn of 3600 gives now plus 3,590,000 ms.
            account.setOauth2expireson(new Date(new Date().getTime() + (oauthToken.expiresIn - 10) * 1000L));
            account.setOauth2refreshtoken(oauthToken.refreshToken, new UiUtils<>());
            account.setOauth2tokentype(oauthToken.tokenType);
            // The key version is stored as its enum ordinal.
            account.setOauth2keyversion(KeyVersion.V1.ordinal());
            // Stores the same scope string that was requested.
            account.setScope(getScope());
            account.setAccountType(Account.AccountType.GOOGLE_CALENDAR);
            saveAccount(account);
        }
    }

    protected void saveAccount(@NotNull Account account) {
        // Adds the controller's account field, which is the object onAccountReady passes in.
        AccountManager.getInstance(resourceBundle).addAccount(this.account);

        Logger.getGlobal().info("Saved new Google account");

        // Sync and the completion callback run on the FX thread, after the account has been added.
        Platform.runLater(() -> {
            triggerSync();
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    protected void triggerSync() {
        // Overridable so a subclass can replace the manual sync started after saving.
        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);
    }

    @Override
    protected String getScope() {
        return "https://www.googleapis.com/auth/calendar "
                + "https://www.googleapis.com/auth/tasks "
                + "https://www.googleapis.com/auth/userinfo.email "
                + "https://www.googleapis.com/auth/contacts "
                + "https://www.googleapis.com/auth/drive "
                + "https://www.googleapis.com/auth/drive.file";
    }
}
