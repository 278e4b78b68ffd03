/*
 * Finishes a browser login for a Graph API tasks account. It registers the account through
 * AccountManager.addGraphApiTasksAccount. If a TasksAccount was supplied, it adds that account to
 * the network service's list. It then attaches a SyncCompletionListener and starts a manual sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginGraphAPIController;
import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.OAuthToken;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class TasksAccountLoginController extends Office365BrowserLoginGraphAPIController {

    private TasksAccount tasksAccount;
    /**
     * Package-visible so SyncCompletionListener can run it once, on the next filter model change.
     */
    final Runnable onCreated;

    TasksAccountLoginController(LayoutContext programSettings,
                                Runnable onComplete,
                                Window dialogWindow,
                                String scope,
                                Pane progressPopup,
                                String loginHint,
                                TasksAccount tasksAccount,
                                Runnable onCreated) {

        super(programSettings, null, dialogWindow, null, null, loginHint);
        this.tasksAccount = tasksAccount;
        this.onCreated = onCreated;

    }

    @Override
    public void onAccountReady(OAuthToken oauthToken, String oauth2AccountEmail) {

        AccountManager.getInstance(programSettings.bundle);
        AccountManager.addGraphApiTasksAccount(oauth2AccountEmail, oauthToken, programSettings, tasksAccount);

        // With a null tasksAccount the list add is skipped and only the AccountManager call runs.
        if (tasksAccount != null) {
            programSettings.database.getNetworkService().accounts.getItems().add(tasksAccount);
        }

        // Runs onCreated once after the next change notification
        programSettings.actions.getFilterModel().addListener(new SyncCompletionListener(this));

        // The completion listener is attached before startSync, so a change raised during the sync
        // reaches it.
        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);


    }
}
