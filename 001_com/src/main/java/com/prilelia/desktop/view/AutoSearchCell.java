/*
 * List cell that takes its text from the owning factory's shared formatter, with no text for empty
 * or null items; a CellItemFormatter also gets updateCell on every update, empty ones included.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.ListCell;

final class AutoSearchCell extends ListCell {
    private CellFactory factory;

    AutoSearchCell(CellFactory factory) {
        this.factory = factory;
    }

    @Override
    protected final void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            this.setText(null);
        } else {
            this.setText(this.factory.formatter.toString(item));
        }

        if (this.factory.formatter instanceof CellItemFormatter) {
            ((CellItemFormatter)this.factory.formatter).updateCell(this, item);
        }
    }
}
