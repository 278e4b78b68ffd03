package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.TasksAccount;

import javafx.scene.control.cell.CheckBoxListCell;

/**
 * A tasks account in the list of the settings, with a check box that shows and hides the account.
 */
final class AccountListCell extends CheckBoxListCell<TasksAccount> {
    final AccountCellFactory cellFactory;

    AccountListCell(AccountCellFactory cellFactory) {
        this.cellFactory = cellFactory;
    }

    @Override
    public void updateItem(TasksAccount item, boolean empty) {
        if (item != null && !empty) {
            setSelectedStateCallback(new AccountVisibilityCallback(this, item));
        }
        super.updateItem(item, empty);
    }
}
