/*
 * Persists a folder or label of a mail account, with message counts, IMAP attributes and sync
 * state. It mirrors the total, the unread count and the hidden flag into JavaFX properties for
 * binding. hasLoaded copies those stored fields into the properties, and their setters update
 * field and property together, so these three values should be changed only through the setters.
 * The is...Folder tests recognise special folders either by a fixed label or by a token in the
 * space-separated attributes.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;
import com.prilelia.desktop.persistency.LoadListener;

import java.util.Arrays;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * A mail folder (IMAP, POP3, Exchange) or a Gmail label.
 */
@Entity
public class MailLabel implements PrimaryKeyed, LoadListener {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public int fkMailAccount;

	/**
	 * The ID of the label, or the full name of the folder.
	 */
	@Column(length = 32000)
	public String label;

	@Column(length = 32000)
	public String name;

	/**
	 * "system" or "user", see {@link LabelType}.
	 */
	public String type;

	public String messageListVisibility;

	public String labelListVisibility;

	/**
	 * Private so every change goes through setMessagesTotal, which keeps the property in step;
	 * messagesUnread and hidden work the same way.
	 */
	private int messagesTotal;

	private int messagesUnread;

	public int threadsTotal;

	public int threadsUnread;

	public String pathSeparator;

	public int folderType;

	/**
	 * The IMAP folder attributes, separated by spaces.
	 */
	@Column(length = 32000)
	public String attributes;

	@Column(length = 32000)
	public String syncState;

	private boolean inbox;

	private boolean hidden;

	/**
	 * Not stored; holds 0 until hasLoaded or the setter copies the field in.
	 */
	@Transient
	public final IntegerProperty _messagesTotalProperty = new SimpleIntegerProperty();

	@Transient
	public final IntegerProperty _messagesUnreadProperty = new SimpleIntegerProperty();

	@Transient
	public final BooleanProperty _hiddenProperty = new SimpleBooleanProperty();

	public MailLabel() {}

	public MailLabel(String label, String name) {
		this.label = label;
		this.name = name;
	}

	public MailLabel(int fkMailAccount, String label, String name, LabelType type) {
		this.fkMailAccount = fkMailAccount;
		this.label = label;
		this.name = name;
		this.type = type != null ? type.getTypename() : null;
	}

	@Override
	public void hasLoaded() {
		_messagesTotalProperty.set(messagesTotal);
		_messagesUnreadProperty.set(messagesUnread);
		_hiddenProperty.set(hidden);
	}

	public int getMessagesTotal() {
		return messagesTotal;
	}

	public void setMessagesTotal(int messagesTotal) {
		this.messagesTotal = messagesTotal;
		_messagesTotalProperty.set(messagesTotal);
	}

	public int getMessagesUnread() {
		return messagesUnread;
	}

	public void setMessagesUnread(int messagesUnread) {
		this.messagesUnread = messagesUnread;
		_messagesUnreadProperty.set(messagesUnread);
	}

	public boolean isInbox() {
		return inbox;
	}

	/**
	 * inbox has no observable property, so changing it notifies no listener.
	 */
	public void setInbox(boolean inbox) {
		this.inbox = inbox;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		_hiddenProperty.set(hidden);
	}

	/**
	 * Splits on single spaces and compares whole tokens case-sensitively: "\HasNoChildren \Sent"
	 * contains \Sent, but \sent or \SentMail would not match; null attributes give false.
	 */
	private boolean hasAttribute(String attribute) {
		return attributes != null && Arrays.asList(attributes.split(" ")).contains(attribute);
	}

	public boolean isInboxFolder() {
		// INBOX is compared ignoring case, so "Inbox" counts, while the tests below compare labels
		// exactly.
		return inbox || StringUtils.equalsIgnoreCase(label, "INBOX");
	}

	/**
	 * @return whether the mails of this folder are shown in the unified inbox
	 */
	public boolean isInboxFolderForUnifiedInbox() {
		// A label whose fkMailAccount is 0 is left out even when it is an inbox.
		return fkMailAccount != 0 && isInboxFolder();
	}

	public boolean isSentFolder() {
		return StringUtils.equals(label, "SENT") || hasAttribute("\\Sent");
	}

	public boolean isDraftFolder() {
		return StringUtils.equals(label, "DRAFT") || hasAttribute("\\Drafts");
	}

	public boolean isTrashFolder() {
		return StringUtils.equals(label, "TRASH") || hasAttribute("\\Trash");
	}

	public boolean isSpamFolder() {
		return StringUtils.equals(label, "SPAM") || hasAttribute("\\Junk");
	}

	public boolean isStarredFolder() {
		return StringUtils.equals(label, "STARRED") || hasAttribute("\\Flagged");
	}

	/**
	 * No label fallback here: only the \All attribute marks this folder.
	 */
	public boolean isAllMailsFolder() {
		return hasAttribute("\\All");
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Whether a label is defined by the system or by the user.
	 */
	public enum LabelType {
		/**
		 * typename is the string kept in the type column; the four-argument constructor stores
		 * null for a null type.
		 */
		SYSTEM("system"), USER("user");

		private final String typename;

		LabelType(String typename) {
			this.typename = typename;
		}

		public String getTypename() {
			return typename;
		}
	}
}
