package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A mail being written, kept to be opened again in the composer.
 */
@Entity
public class MailDraft implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public int fkMailAccount;

	public String mailFrom;

	@Lob
	@Column(columnDefinition = "clob")
	public String subject;

	public String mailInReplyTo;

	public String messageId;

	public String mailId;

	public String threadId;

	/**
	 * The IDs of the draft message saved on the server, if any.
	 */
	public String draftMessageId;

	public String draftMailId;

	public String draftThreadId;

	public MailDraft() {}
}
