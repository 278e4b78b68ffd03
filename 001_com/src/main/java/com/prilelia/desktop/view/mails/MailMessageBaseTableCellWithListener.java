package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.ValueListener;
import com.prilelia.desktop.model.db.mails.MailMessage;

import javafx.scene.control.TableCell;

/**
 * Table cell that redraws itself whenever a message it was given reports a change.
 */
public abstract class MailMessageBaseTableCellWithListener extends TableCell<MailMessage, MailMessage> implements ValueListener<MailMessage.ChangeType> {

    public void changed(final MailMessage.ChangeType... changeTypes) {
        updateCell(getItem(), isEmpty());
    }

    protected abstract void updateCell(final MailMessage item, final boolean empty);

    /**
     * Registers this cell as change listener of the new message and refreshes the cell.
     *
     * @param item  The new item for the cell.
     * @param empty whether this cell represents no data.
     */
    @Override
    protected void updateItem(final MailMessage item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null) {
            // Registration happens on every update that has an item.
            item.get_changedListeners().addListener(this);
        }
        // Also called for empty cells, so updateCell must accept a null item.
        updateCell(item, empty);
    }
}
