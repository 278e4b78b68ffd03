/*
 * Holds a sender address for a mail account, optionally linked to an alias whose display name is
 * used when formatting the address.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MailSenderAddress implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	
	private int fkMailAccount;
	
	private int fkMailAlias;
	
	private String emailaddress;
	
	/**
	 * Kept beside fkMailAlias; the setters change the two separately and nothing here keeps them
	 * consistent.
	 */
	private MailAlias mailAlias;
	
  public MailSenderAddress(int fkMailAccount, @Nullable String emailaddress) {
		this.fkMailAccount = fkMailAccount;
		this.emailaddress = emailaddress;
	}
	
	public MailSenderAddress(int fkMailAccount, int fkMailAlias, @Nullable String emailaddress, MailAlias mailAlias) {
		this.fkMailAccount = fkMailAccount;
		this.fkMailAlias = fkMailAlias;
		this.emailaddress = emailaddress;
		this.mailAlias = mailAlias;
	}
	
	public int getPk() {
		return pk;
	}
	
	public void setPk(int pk) {
		this.pk = pk;
	}
	
	public int getFkMailAccount() {
		return fkMailAccount;
	}
	
	public void setFkMailAccount(int fkMailAccount) {
		this.fkMailAccount = fkMailAccount;
	}
	
	public int getFkMailAlias() {
		return fkMailAlias;
	}
	
	public void setFkMailAlias(int fkMailAlias) {
		this.fkMailAlias = fkMailAlias;
	}
	
	public String getEmailaddress() {
		return emailaddress;
	}
	
	/**
	 * With an alias whose displayName is "Team", returns "Team <" + address + ">". With no alias
	 * or a blank display name, it returns the bare address, which may be null.
	 */
	public String getNameAndEmail() {
		if (mailAlias != null) {
			if (!StringUtils.isBlank(mailAlias.displayName)) {
				return mailAlias.displayName + " <" + emailaddress + ">";
			}
		}
		
		return emailaddress;
	}
	
	public void setEmailaddress(String emailaddress) {
		this.emailaddress = emailaddress;
	}

  public MailAlias getMailAlias() {
		return mailAlias;
	}

  public void setMailAlias(MailAlias mailAlias) {
		this.mailAlias = mailAlias;
	}

	/**
	 * Copies every field except pk, so the target keeps its own identity. The alias is shared by
	 * reference, not duplicated.
	 */
	public void copyFrom(@NotNull MailSenderAddress msa2) {
		fkMailAccount = msa2.fkMailAccount;
		fkMailAlias = msa2.fkMailAlias;
		emailaddress = msa2.emailaddress;
    mailAlias = msa2.mailAlias;
	}
}
