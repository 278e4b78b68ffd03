/*
 * Listens for added mail messages. It appends to the email view's table each message addressed to
 * the current message's sender that the table does not already hold, and it performs the add on
 * the FX thread.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ValueListener;
import com.prilelia.desktop.model.db.mails.MailMessage;

import org.apache.commons.lang.StringUtils;

final class MailMessageAddedListener implements ValueListener<MailMessage> {

    private EmailView emailView;

    MailMessageAddedListener(EmailView emailView) {
        this.emailView = emailView;
    }

    @Override
    public final void changed(final MailMessage... mailMessages) {
        // Nothing is added while no message is shown.
        if (emailView.getCurrentMessage() != null) {
            for (final MailMessage mailMessage : mailMessages) {
                if (mailMessage != null && StringUtils.equals(mailMessage.mailTo, emailView.getCurrentMessage().mailFrom)) {
                    if (!emailView.tableViewEmails.getItems().contains(mailMessage)) {
                        DialogUtils.runOnFxThread(() -> emailView.tableViewEmails.getItems().add(mailMessage));
                    }
                }
            }
        }
    }
}
