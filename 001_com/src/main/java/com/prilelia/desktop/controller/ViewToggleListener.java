/*
 * Re-applies MultiDetailView's colors for a fixed list of items and layout settings whenever an
 * observed boolean changes, passing on the new value.
 */
package com.prilelia.desktop.controller;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import com.prilelia.desktop.view.modularlayout.LayoutContext;

final class ViewToggleListener implements ChangeListener<Boolean> {
    private ObservableList items;
    private LayoutContext settings;
    private MultiDetailView view;

    ViewToggleListener(MultiDetailView view, ObservableList items, LayoutContext settings) {
        this.view = view;
        this.items = items;
        this.settings = settings;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> observable, Boolean evnt, Boolean newValue) {
        ViewToggleListener selfView = this;
        // The items list is the one given at construction, and the old value is ignored.
        view.applyIndividualColors(newValue, selfView.items, selfView.settings);
    }
}
