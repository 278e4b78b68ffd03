/*
 * Reacts to a check-box style visibility toggle for one account. The new value is written to the
 * account and saved through the shared Database instance on the calling thread. The background
 * executor then reloads accounts, clears the day-event cache, notifies day listeners and refreshes
 * views.
 */
package com.prilelia.desktop.view;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class AccountVisibilityListener implements ChangeListener<Boolean> {
    private Account account;
    private CalendarDataManager persistency;
    private AccountDialogHost owner;

    AccountVisibilityListener(AccountDialogHost owner, Account account, CalendarDataManager persistency) {
        this.owner = owner;
        this.account = account;
        this.persistency = persistency;
    }
    @Override
    public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Boolean visible = newValue;
        this.account.setVisible(visible);
        Database.getInstance().save(this.account);
        // Copied into a local, so the background task reads only this manager and not the
        // listener.
        CalendarDataManager persistency = this.persistency;
        CalendarDataManager.backgroundExecutor.execute(() -> {
            persistency.reloadAccounts();
            persistency.dayEventCache2.clear();
            // An empty DayEntry array is passed instead of naming specific days.
            persistency.notifyDaysChanged(new DayEntry[0]);
            persistency.refreshViews();
        });
    }
}
