/*
 * When a mail action completes, removes the captured items from the email table, dropping every
 * table entry equal to any of them.
 */
package com.prilelia.desktop.view.mails;

import javafx.collections.ObservableList;

final class RemoveItemsAction implements MailActionCallback {
    private ObservableList items;
    private EmailView emailView;
    RemoveItemsAction(EmailView emailView, ObservableList items) {
        this.emailView = emailView;
        this.items = items;
    }

    @Override
    public final void onActionComplete() {
        emailView.tableViewEmails.getItems().removeAll(this.items);
    }
}
