/*
 * Renders a mail message's internal date in a table cell, formatted by the layout context's
 * database, in a light font once the message is seen and bold while unseen. If any of the
 * message's labels is a trash folder, the date appears as a struck-through label graphic instead
 * of plain cell text.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.model.db.mails.MailLabel;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

final class DateTableCell extends MailMessageBaseTableCellWithListener {
    private final LayoutContext layoutContext;
    public DateTableCell(LayoutContext layoutContext) {
        this.layoutContext = layoutContext;
    }


    @Override
    protected final void updateCell(MailMessage item, boolean empty) {
        if (!empty) {

            Font normalFont = item.seen ? AppUtils.createLightFont(getFont().getSize()) : AppUtils.createBoldFont(getFont().getSize());
            String formattedDate = this.layoutContext.database.formatDateTime(item.internalDate);
            // True when at least one of the message's labels reports isTrashFolder; an empty label
            // list gives false.
            boolean anyMatch = MailManager.getMailStorage().labelMessages.getMessageLabels(item).stream().anyMatch(MailLabel::isTrashFolder);
            if (!anyMatch) {
                setFont(normalFont);
                setText(formattedDate);
                setGraphic(null);
            } else {
                // Text is cleared so only the graphic label, which carries the strikethrough style
                // class, shows.
                setText(null);
                Label label = new Label(formattedDate);
                label.setFont(normalFont);
                label.getStyleClass().add("strikethrough");
                setGraphic(label);
            }
        } else {
            setText("");
            setGraphic(null);
        }
    }
}
