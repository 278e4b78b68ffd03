/*
 * Read-only record of one stored palette color: an account, a type, a color identifier and a
 * background color as an int. It has only getters, so its fields are filled only when it is
 * loaded.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A color of an account's palette (type 0: event colors, else calendar colors).
 */
@Entity
public class ColorEntry implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private int fkAccount;

	private int type;

	private String colorId;

	private int backgroundcolor;

	public int getFkAccount() {
		return fkAccount;
	}

	public int getType() {
		return type;
	}

	public String getColorId() {
		return colorId;
	}

	public int getBackgroundcolor() {
		return backgroundcolor;
	}
}
