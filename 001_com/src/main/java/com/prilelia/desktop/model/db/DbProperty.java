/*
 * Persists one name and value pair, whose value column takes up to 32000 characters.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A setting (or the database version) stored as name and value.
 */
@Entity
public class DbProperty implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	private String name;

	@Column(length = 32000)
	private String value;

	/**
	 * The persistence layer uses the no-argument constructor to create the instance before filling
	 * its fields; the two-argument one sets both fields for a new property.
	 */
	public DbProperty() {
	}

	public DbProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
