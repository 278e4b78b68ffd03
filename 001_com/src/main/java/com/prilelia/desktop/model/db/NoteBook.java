/*
 * Persists a notebook of an account with its identifier, title and color; compareTo orders
 * notebooks by title.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An Evernote notebook.
 */
@Entity
public class NoteBook implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private int fkAccount;

	private String identifier;

	@Column(length = 32000)
	private String title;

	private int color;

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

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
	/** Orders the notebooks by title. */
	public int compareTo(NoteBook other) {
		// A null title counts as empty, so untitled notebooks come first. Case is ignored, e.g.
		// "apple" sorts before "Banana" even though 'B' precedes 'a' in plain string order.
		String a = title == null ? "" : title;
		String b = other.title == null ? "" : other.title;
		return a.compareToIgnoreCase(b);
	}
}
