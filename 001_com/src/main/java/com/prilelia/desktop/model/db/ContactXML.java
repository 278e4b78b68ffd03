/*
 * Stores the XML content of a contact in a CLOB column, linked to the contact through fkContact,
 * under a generated primary key.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

@Entity
public class ContactXML implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() {
		return pk;
	}
	public void setPk(final int pk) {
		this.pk = pk;
	}

	public int fkContact;
	
	@Lob
	@Column(columnDefinition = "clob")
	public String xmlContent;
}
