/*
 * Finishes a browser login for an account added from the accounts settings screen through
 * AccountManager.addOffice365Account. When the token arrives, it arms a one-shot refresh of the
 * account list, registers the account, attaches the refresh to the filter model and starts a
 * manual sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class SettingsOffice365LoginController extends Office365BrowserLoginController {

    private SettingsAccountsController controller;

    SettingsOffice365LoginController(SettingsAccountsController controller,
                                     LayoutContext programSettings,
                                     Runnable onComplete,
                                     Window dialogWindow,
                                     String scope,
                                     Pane progressPopup,
                                     String loginHint) {

        super(programSettings, null, dialogWindow, null, null, null);
        this.controller = controller;
    }

    @Override
    public void onAccountReady(OAuthToken oauthToken, String oauth2AccountEmail) {

        // The lambda refreshes once and then unregisters whatever controller.refreshCallback
        // refers to when it runs. No other flow may replace the field in the meantime.
        controller.refreshCallback = () -> {
            controller.refreshAccounts(programSettings.bundle);
            programSettings.actions.getFilterModel().removeListener(controller.refreshCallback);
        };


        // This call uses the superclass's resourceBundle, while the refresh uses
        // programSettings.bundle. The instance returned here is not kept.
        AccountManager.getInstance(resourceBundle);
        AccountManager.addOffice365Account(oauth2AccountEmail, oauthToken, programSettings);

        if (controller.refreshCallback != null) {
            programSettings.actions.getFilterModel().addListener(controller.refreshCallback);
        }


        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);


        }

}
