/*
 * Wraps either a MailThread or a given message list with one message, and serves the messages
 * through getMessages. Each constructor sets only its own fields, leaving the others null.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.network.mail.MailManager;

import javafx.collections.ObservableList;

public final class MailThread2 {
    private MailThread thread;

    public MailThread2(MailThread thread) {
        this.thread = thread;
    }

    public MailThread2(ObservableList<MailMessage> messages, MailMessage message) {
        this.messages = messages;
        this.message = message;
    }

    private ObservableList<MailMessage> messages;
    public MailMessage message;

    @Override
    public final boolean equals(Object other) {
        // Equality is Object identity, so two wrappers of the same thread are not equal.
        return super.equals(other);

    }

    /**
     * Returns the messages of the thread if one is set, else the given message list.
     */
    public final ObservableList<MailMessage> getMessages() {
        // A wrapper built from a thread has a null messages list, so the MailManager lookup is its
        // only source.
        if (thread != null)
            return MailManager.instance.getThreadMessages(thread);
        else return messages;
    }
}
