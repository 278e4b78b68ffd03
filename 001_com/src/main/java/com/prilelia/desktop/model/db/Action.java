/*
 * Persistent entity for a labelled action of kind INTERNAL, OPEN_URL or RUN_COMMAND, with optional
 * data and two boolean flags; its integer key is generated by the database and exposed through
 * PrimaryKeyed.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Entity
public class Action implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	
	@Override
	public int getPk() {
		return pk;
	}

	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}
	
	public Action.Type type;

	@NotNull
	public String label = "";
	
	@Nullable
	public String data;

	public boolean copyOutputIntoEmail;

	public boolean replaceSelectedText;
	
	public Action() {
	}
	
	/**
	 * Sets only type, label and data; both flags stay false and pk stays 0.
	 */
	public Action(Action.Type type, @NotNull String label, @Nullable String data) {
		this.type = type;
		this.label = label;
		this.data = data;
	}
	
	

	public enum Type {
		INTERNAL, OPEN_URL, RUN_COMMAND
	}
}
