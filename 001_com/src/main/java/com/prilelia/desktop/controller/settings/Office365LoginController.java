/*
 * Finishes a browser OAuth login for an Account that already exists. When the token arrives, it
 * copies the account email, access token, refresh token, expiry time and token type onto that
 * Account. It then saves the Account through AccountManager.addAccount and runs onComplete if one
 * was given.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import app.content.UiUtils;

import java.util.Date;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365LoginController extends Office365BrowserLoginController {

    private Account account;

    Office365LoginController(LayoutContext programSettings,
                                    Runnable onComplete,
                                    Window dialogWindow,
                                    String scope,
                                    Pane progressPopup,
                                    String loginHint,
                             Account account) {

        super(programSettings, onComplete, dialogWindow, null, progressPopup, loginHint);
        this.account=account;

    }

    @Override
    public void onAccountReady(OAuthToken oauthToken, String oauth2AccountEmail) {

                account.setUsername(oauth2AccountEmail);
                account.setOauth2accesstoken(oauthToken.accessToken, new UiUtils<>());
                account.setOauth2refreshtoken(oauthToken.refreshToken, new UiUtils<>());
                // The stored expiry is 10 seconds earlier than the token's reported lifetime. For
                // example, expiresIn 3600 gives now plus 3590 s, which is 3,590,000 ms. The 1000L
                // makes the multiplication use long arithmetic.
                account.setOauth2expireson(new Date(new Date().getTime() + (oauthToken.expiresIn - 10) * 1000L));
                account.setOauth2tokentype(oauthToken.tokenType);
                AccountManager.getInstance(programSettings.bundle).addAccount(account);

                // A null onComplete just skips the callback; the account has already been saved by
                // this point.
                if (onComplete != null) {
                    onComplete.run();
                }

            }

}
