package com.prilelia.desktop.view;

import javafx.util.Callback;

/**
 * Callback that answers each cell request with a new AutoSearchCell sharing this factory's
 * formatter; the list view is only stored.
 */
final class CellFactory implements Callback {
    final ItemFormatter formatter;
    private AutoSearchListView listView;

    CellFactory(AutoSearchListView listView, ItemFormatter formatter) {
        this.listView = listView;
        this.formatter = formatter;
    }
    @Override
    public final Object call(Object param) {
        return new AutoSearchCell(this);
    }
}
