/*
 * Writes a toggled visibility value into the owning callback's account and tells the controller's
 * shared accounts list that this account changed.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.persistency.ObservableDbList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class AccountVisibilityListener implements ChangeListener<Boolean> {

    private AccountVisibilityCallback owner;

    AccountVisibilityListener(AccountVisibilityCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Boolean visible = newValue;
        AccountVisibilityListener listener = this;
        listener.owner.account.setVisible(visible);
        // The list is reached through cell, factory and controller, so setCalendarData must have
        // run before the first toggle.
        ObservableDbList accounts;
        ((accounts = owner.cell.cellFactory.controller.calendarData.getNetworkService().accounts)).getItems().notifyUpdated(owner.account);
    }

}
