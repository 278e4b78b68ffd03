/*
 * Shows a message's formatted sender addresses in a table cell, light when seen and bold when
 * unseen. If any of its labels is a trash folder, the addresses appear as a struck-through label
 * graphic instead.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.model.db.mails.MailLabel;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

final class SenderTableCell extends MailMessageBaseTableCellWithListener {

    @Override
    protected final void updateCell(MailMessage item, boolean empty) {
        if (!empty) {

            Font normalFont = item.seen ? AppUtils.createLightFont(getFont().getSize()) : AppUtils.createBoldFont(getFont().getSize());
            String addresses = AppUtils.INSTANCE.formatEmailAddresses(item.getMailFrom());
            boolean anyMatch = MailManager.getMailStorage().labelMessages.getMessageLabels(item).stream().anyMatch(MailLabel::isTrashFolder);
            if (!anyMatch) {
                setFont(normalFont);
                setText(addresses);
                setGraphic(null);
            } else {
                // Clearing the text leaves only the label graphic, which carries the strikethrough
                // style class.
                setText(null);
                Label label = new Label(addresses);
                label.setFont(normalFont);
                label.getStyleClass().add("strikethrough");
                setGraphic(label);
            }

        } else {
            // Both text and graphic are reset for empty rows so a reused cell shows nothing stale.
            setText("");
            setGraphic(null);
        }
    }
}
