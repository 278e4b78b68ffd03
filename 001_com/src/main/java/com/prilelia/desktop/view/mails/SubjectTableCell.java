/*
 * Draws a message subject as a text region built by DialogUtils, using the alternate font name for
 * seen messages and the default one for unseen, and adds a strikethrough style when any label is a
 * trash folder. Only the graphic is set; the cell's text is never touched.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.mails.MailLabel;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;

final class SubjectTableCell extends MailMessageBaseTableCellWithListener {


    @Override
    protected final void updateCell(MailMessage item, boolean empty) {
        if (!empty) {
            double fontSize = getFont().getSize();
            String subject = item.getSubject();
            Region region = DialogUtils.createTextRegion(subject, new Font(item.seen ? AppUtils.INSTANCE.getFontNameAlt() : AppUtils.INSTANCE.getFontNameDefault(), fontSize), null, false, false);
            boolean anyMatch = MailManager.getMailStorage().labelMessages.getMessageLabels(item).stream().anyMatch(MailLabel::isTrashFolder);
            if (anyMatch) {
                region.getStyleClass().add("strikethrough");
            }
            // Lifting the maximum width lets the region grow to the cell's full width.
            region.setMaxWidth(Double.MAX_VALUE);

            Region anchorPane;
            // A TextFlow result is wrapped in an AnchorPane; other region types go into the cell
            // directly.
            if (region instanceof TextFlow) {
                anchorPane = new AnchorPane(region);
            } else {
                anchorPane = region;
            }
            setGraphic(anchorPane);
        } else {
            setGraphic(null);
        }
    }
}
