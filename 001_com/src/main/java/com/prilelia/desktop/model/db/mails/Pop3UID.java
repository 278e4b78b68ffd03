package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.jetbrains.annotations.NotNull;

/**
 * Stored UID of a POP3 mail.
 */
@Entity
public class Pop3UID implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}
	
	/**
	 * The related label.
	 */
	public int fkMailLabel;
	
	/**
	 * Day of creating this entry.
	 */
	public Date creationdate;
	
	/**
	 * The mail date of the mail.
	 */
	public Date maildate;
	
	/**
	 * UID of this email.
	 */
	public String uid;
	
	/**
	 * The related message ID.
	 */
	public String messageid;
	
	/**
	 * No-argument constructor for the persistence layer.
	 */
	public Pop3UID() {}

  /**
   * creationdate is not set here and stays null until assigned.
   */
  public Pop3UID(int fkMailLabel, String uid, String messageid, @NotNull Date maildate) {
		this.fkMailLabel = fkMailLabel;
		this.uid = uid;
		this.messageid = messageid;
    this.maildate = maildate;
  }
}
