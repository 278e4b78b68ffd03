/*
 * Signs a MailAccount into Gmail through the base browser flow, asking for full mail access plus
 * the email scope. It always shows its own stage, because both constructors pass a null container.
 * The username serves as login hint and as the address in the "please sign in" message.
 * onAccountReady fills the account's name, addresses and OAuth fields, saves it through the mail
 * repository, refreshes emails, starts a manual sync and runs onComplete when one is given.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailRepository;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import app.content.UiUtils;

import java.io.IOException;
import java.util.Date;

import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

/**
 * A popup controller for adding a new Gmail OAuth2 account.
 */
public class GoogleMailLoginController extends GoogleBrowserLoginController {

    private MailAccount account;

    public GoogleMailLoginController(MailAccount account, LayoutContext programSettings, Window window) throws IOException {
        // No completion callback; account must be non-null because its username is read here.
        super(programSettings, null, window, StringUtils.isBlank(account.getUsername()) ? null :
                ContactTextUtils.formatMessage(programSettings.bundle.getString("pleasesigninaccount"), account.getUsername()), null);
        this.account = account;
        applyLoginHint(account);
    }

    public GoogleMailLoginController(MailAccount account, LayoutContext programSettings, Window window, Runnable onComplete) {
        // Same as the other constructor but with a completion callback.
        super(programSettings, onComplete, window, StringUtils.isBlank(account.getUsername()) ? null :
                ContactTextUtils.formatMessage(programSettings.bundle.getString("pleasesigninaccount"), account.getUsername()), null);
        this.account = account;
        applyLoginHint(account);
    }

    private void applyLoginHint(MailAccount account) {
        // A blank username leaves the hint unset, so Google offers its own account choice.
        if (account != null && !StringUtils.isBlank(account.getUsername())) {
            loginHint = account.getUsername();
        }
    }

    @Override
    protected final String getScope() {
        return "https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email";
    }

    @Override
    protected final void onAccountReady(OAuthToken oauthToken, String emailaddress) {
        account.setUsername(emailaddress);
        account.setName(emailaddress);
        account.setEmailaddress(emailaddress);
        account.setOauth2accesstoken(oauthToken.accessToken, new UiUtils<>());
        // Expiry is kept 10 seconds early: an expiresIn of 3600 gives now plus 3,590,000 ms.
        account.setOauth2expireson(new Date(new Date().getTime() + (oauthToken.expiresIn - 10) * 1000L));
        account.setOauth2refreshtoken(oauthToken.refreshToken, new UiUtils<>());
        account.setOauth2keyversion(KeyVersion.V1.ordinal());
        account.setOauth2tokentype(oauthToken.tokenType);
        MailRepository mailStorage = MailManager.getMailStorage();
        // Saved first, then the email view is refreshed and a manual sync started.
        mailStorage.accountStore.save(account);
        programSettings.actions.updateEmails();
        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);
        // onComplete is null when the three-argument constructor was used.
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
