/*
 * Persists a contact group of an account with its server identifier, title, update stamp, content,
 * group kind and sync state. The title is both the text that toString returns and the sort key of
 * compareTo.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A group of contacts of an account.
 */
@Entity
public class ContactGroup implements PrimaryKeyed, Comparable<ContactGroup> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private int fkAccount;

	/**
	 * Identifier, title, content and sync state are given a length of 32000 so long server values
	 * fit; updated and systemGroup keep the default column length.
	 */
	@Column(length = 32000)
	private String identifier;

	@Column(length = 32000)
	private String title;

	private String updated;

	@Column(length = 32000)
	private String content;

	/**
	 * The kind of group as the server names it (e.g. "SYSTEM_CONTACT_GROUP").
	 */
	private String systemGroup;

	@Column(length = 32000)
	private String syncState;

	public int getFkAccount() {
		return fkAccount;
	}

	public void setFkAccount(int fkAccount) {
		this.fkAccount = fkAccount;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSystemGroup() {
		return systemGroup;
	}

	public void setSystemGroup(String systemGroup) {
		this.systemGroup = systemGroup;
	}

	public String getSyncState() {
		return syncState;
	}

	public void setSyncState(String syncState) {
		this.syncState = syncState;
	}

	@Override
	public String toString() {
		// Returns null when the group has no title.
		return title;
	}

	/** Groups sort by their title, as they are shown. */
	@Override
	public int compareTo(ContactGroup other) {
		// String.valueOf turns a null title into the text "null", so an untitled group sorts as if
		// titled "null", e.g. between "Mum" and "Office". Case is ignored, so "family" and
		// "Family" compare equal.
		return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
	}

	/** Set for a group that comes from the Macintosh address book. */
	@javax.persistence.Transient
	public boolean _isMacOSGroup;
}
