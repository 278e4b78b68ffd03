/*
 * On each change notification, debounces a background check that copies the seen flag from the
 * database into every message shown in the email table, then refreshes the table on the JavaFX
 * thread if any flag differed.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;

import javafx.application.Platform;
import javafx.collections.ObservableList;

final class MailSeenStateRefresher implements ChangeObserver2 {
    private EmailView emailView;
    MailSeenStateRefresher(EmailView emailView) {
        this.emailView = emailView;
    }

    @Override
    public final void changed() {
        emailView.getDelayedThrottle().debounce(() -> MailManager.getExecutor().submit(() -> {

            boolean needsUpdate = false;

            ObservableList<MailMessage> items = emailView.tableViewEmails.getItems();
            for (MailMessage mailMessage : items) {
                MailMessage fromDb = MailManager.getMailStorage().messages.getByPk(mailMessage.pk);
                // Messages no longer found by primary key are skipped and keep their current flag.
                if (fromDb != null && mailMessage.seen != fromDb.seen) {
                    mailMessage.seen = fromDb.seen;
                    needsUpdate = true;
                }
            }
            if (needsUpdate) {
                // The refresh goes through Platform.runLater because scene changes belong on the
                // JavaFX application thread.
                Platform.runLater(emailView.tableViewEmails::refresh);
            }
        }), null);
    }
}
