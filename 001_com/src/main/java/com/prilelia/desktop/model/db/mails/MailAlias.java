/*
 * Holds one send-as identity of a mail account as a database row: the address, display and
 * reply-to data, signature, flags, outgoing SMTP settings and verification state, with the key
 * reached through PrimaryKeyed.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A "send as" address of a mail account (Gmail alias).
 */
@Entity
public class MailAlias implements PrimaryKeyed {
	/**
	 * Set by the database's identity column on insert; a new object holds 0 until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public int fkMailAccount;

	public String sendAsEmail;

	public String displayName;

	public String replyToAddress;

	@Lob
	@Column(columnDefinition = "clob")
	public String signature;

	public Boolean isDefault;

	public Boolean isPrimary;

	public Boolean treatAsAlias;

	public String smtpMsa_host;

	public int smtpMsa_port;

	public String smtpMsa_username;

	public String smtpMsa_password;

	public String smtpMsa_securityMode;

	public String verificationStatus;

	public MailAlias() {}
}
