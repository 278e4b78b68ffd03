package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Links a mail message to a label (folder) it is in.
 */
@Entity
@Table(name = "MailLabelToMessage", indexes = {
		@Index(name = "MailLabelToMessageFkMailMessage", columnList = "fkMailMessage"),
		@Index(name = "MailLabelToMessageFkMailLabel", columnList = "fkMailLabel"),
})
public class MailLabelToMessage implements PrimaryKeyed {
	/**
	 * The UID of a message in a folder that is not known (yet).
	 */
	public static final long _UNKNOWN_UID = -1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public int fkMailAccount;

	public int fkMailLabel;

	public int fkMailMessage;

	/**
	 * The UID of the message in the IMAP folder.
	 */
	public Long mailUid;

	/**
	 * The UID of the message on the POP3 server.
	 */
	public String mailPop3Uid;

	public boolean needsUpload;

	public boolean deleted;

	public MailLabelToMessage() {}

	public MailLabelToMessage(int fkMailAccount, int fkMailLabel, int fkMailMessage, Long mailUid) {
		this.fkMailAccount = fkMailAccount;
		this.fkMailLabel = fkMailLabel;
		this.fkMailMessage = fkMailMessage;
		this.mailUid = mailUid;
	}
}
