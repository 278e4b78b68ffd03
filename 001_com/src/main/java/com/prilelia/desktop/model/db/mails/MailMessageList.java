package com.prilelia.desktop.model.db.mails;

import java.util.Collection;
import java.util.List;

/**
 * Adds mail messages to a list, each message only once: a message already in the list
 * (the same object or the same stored message) is replaced.
 */
public class MailMessageList {

	private final List<MailMessage> messages;

	public MailMessageList(List<MailMessage> messages) {
		this.messages = messages;
	}

	public void add(MailMessage message) {
		for (int i = 0; i < messages.size(); i++) {
			MailMessage m = messages.get(i);
			if (m == message || (message.pk != 0 && m.pk == message.pk)) {
				messages.set(i, message);
				return;
			}
		}
		messages.add(message);
	}

	public void addAll(Collection<MailMessage> list) {
		for (MailMessage message : list) {
			add(message);
		}
	}
}
