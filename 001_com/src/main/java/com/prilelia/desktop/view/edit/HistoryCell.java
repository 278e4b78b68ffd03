/*
 * List cell that shows a History entry's text. Only non-empty cells set their text.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.History;

import javafx.scene.control.ListCell;

final class HistoryCell extends ListCell<History> {

    private HistoryCellFactory factory;

    HistoryCell(HistoryCellFactory cellFactory) {
        this.factory = cellFactory;
    }

    @Override
    protected final void updateItem(History item, boolean empty) {
        super.updateItem(item, empty);

        if (!empty) {
            this.setText(item.getText());
        }

    }

}
