/*
 * Stores one sender address per row, with the key generated by the database and the address given
 * to the constructor.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A sender whose mails may load their images from the internet.
 */
@Entity
public class MailImageDownloadAllowedEmail implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public String email;

	/**
	 * No-argument constructor for JPA to create instances when it loads rows.
	 */
	public MailImageDownloadAllowedEmail() {}

	public MailImageDownloadAllowedEmail(String email) {
		this.email = email;
	}
}
