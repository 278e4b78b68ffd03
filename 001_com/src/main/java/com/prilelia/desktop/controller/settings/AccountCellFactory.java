/*
 * Builds the cells of the accounts list view: each call returns a new AccountListCell given this
 * factory, through which cells reach the settings controller stored here.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.TasksAccount;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class AccountCellFactory implements Callback<ListView<TasksAccount>, ListCell<TasksAccount>> {

    final SettingsTaskAccountsController controller;

    AccountCellFactory(SettingsTaskAccountsController controller) {
        this.controller = controller;
    }

    @Override
    public final ListCell<TasksAccount> call(ListView<TasksAccount> listView) {
        return new AccountListCell(this);
    }

}
