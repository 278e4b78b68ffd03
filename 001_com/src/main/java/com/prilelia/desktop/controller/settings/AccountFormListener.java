/*
 * Handles a submitted Exchange account form. When an account is given, it overwrites that
 * account's username, password and URL, saves it and announces the update on the accounts list;
 * when none is given, it adds a new Exchange account through AccountManager. In both cases it then
 * registers a one-shot AccountSyncDoneListener on the filter model and starts a manual sync, so
 * onAccountCreated runs once that model next reports a change.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.AccountManager;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import app.content.UiUtils;

import org.jetbrains.annotations.NotNull;

final class AccountFormListener implements AccountCreator {

    private TasksAccount account;
    final LayoutContext programSettings;
    final Runnable onAccountCreated;

    AccountFormListener(TasksAccount account, LayoutContext programSettings, Runnable onAccountCreated) {
        this.account = account;
        this.programSettings = programSettings;
        this.onAccountCreated = onAccountCreated;
    }

    @Override
    public final void createAccount(@NotNull String username, @NotNull String password, @NotNull String exchangeUrl) {
        if (this.account != null) {
            this.account.setUsername(username);
            this.account.setPassword(new UiUtils<>(), password);
            this.account.setUrl(exchangeUrl);
            Database.getInstance().save(this.account);
            programSettings.database.getNetworkService().accounts.getItems().notifyUpdated(this.account);
        } else {
            AccountManager.getInstance(programSettings.bundle);
            AccountManager.addTasksExchangeAccount(username, password, exchangeUrl, programSettings);
        }
        // Registered before startSync so that a change fired while the sync starts is not missed.
        programSettings.actions.getFilterModel().addListener(new AccountSyncDoneListener(this));
        programSettings.actions.startSync(true, SyncType.SYNC_MANUAL);
    }
}
