/*
 * Supplies the observable visibility flag for one account's list cell. Each call makes a new
 * property seeded from the stored visibility and attaches an AccountVisibilityListener that writes
 * later toggles back.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.TasksAccount;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.util.Callback;

final class AccountVisibilityCallback implements Callback<TasksAccount, ObservableValue<Boolean>> {

    final TasksAccount account;
    final AccountListCell cell;

    AccountVisibilityCallback(AccountListCell cell, TasksAccount account) {
        this.cell = cell;
        this.account = account;
    }

    @Override
    public final ObservableValue<Boolean> call(TasksAccount param) {
        // The argument is ignored, so the flag always tracks the account fixed at construction.
        AccountVisibilityCallback callback = this;
        SimpleBooleanProperty property;
        (property = new SimpleBooleanProperty(callback.account.isVisible())).addListener(new AccountVisibilityListener(callback));
        return property;
    }

}
