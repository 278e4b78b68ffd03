/*
 * Creates a HistoryCell for each cell the history ListView requests. HistoryController installs it
 * on every reload.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.History;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class HistoryCellFactory implements Callback<ListView<History>, ListCell<History>> {

    private HistoryController controller;

    HistoryCellFactory(HistoryController controller) {
        this.controller = controller;
    }

    @Override
    public final ListCell<History> call(ListView<History> listView) {
        return new HistoryCell(this);
    }

}
