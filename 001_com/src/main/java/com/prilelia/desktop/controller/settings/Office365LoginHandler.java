/*
 * Receives the result of the browser sign-in, which the superclass drives, and writes it into the
 * mail account. The username is always replaced. Name and address are filled only when the address
 * is blank. Then the tokens, expiry and token type are stored, the account is saved, mail is
 * refreshed and a manual sync is started, in that order, before onComplete runs.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

import java.util.Date;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

/**
 * Signs an Office 365 (Exchange) mail account in with OAuth and stores the tokens in the account (a new account
 * also gets the address signed in with as name and e-mail address).
 */
final class Office365LoginHandler extends Office365BrowserLoginController {

    private final MailAccount account;

    Office365LoginHandler(LayoutContext programSettings,
                          Runnable onComplete,
                          Window dialogWindow,
                          String title,
                          Pane progressPopup,
                          String loginHint,
                          MailAccount account) {
        // The superclass keeps the programSettings and onComplete that onAccountReady uses.
        super(programSettings, onComplete, dialogWindow, title, progressPopup, loginHint);
        this.account = account;
    }

    @Override
    public void onAccountReady(OAuthToken oauthToken, String oauth2AccountEmail) {
        account.setUsername(oauth2AccountEmail);
        // isBlank is true for null, empty or whitespace-only text, so only an account without an
        // address gets these defaults.
        if (StringUtils.isBlank(account.getEmailaddress())) {
            // a new account
            account.setName(oauth2AccountEmail);
            account.setEmailaddress(oauth2AccountEmail);
        }
        account.setOauth2accesstoken(oauthToken.accessToken, new UiUtils<>());
        account.setOauth2refreshtoken(oauthToken.refreshToken, new UiUtils<>());
        // The expiry is set ten seconds short of the token lifetime. For expiresIn 3600, it
        // becomes now plus 3,590,000 ms. The 1000L makes the multiplication run in long.
        account.setOauth2expireson(new Date(new Date().getTime() + (oauthToken.expiresIn - 10) * 1000L));
        account.setOauth2tokentype(oauthToken.tokenType);
        MailManager.getMailStorage().accountStore.save(account);
        // The account is saved first, so the refresh and sync that follow work with the stored
        // tokens.
        programSettings.actions.updateEmails();
        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);
        // onComplete may be null.
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
