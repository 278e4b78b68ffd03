package com.prilelia.desktop.model.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A contact's birthday, anniversary or other date, stored so that the contact events need not be rebuilt at each start.
 */
@Entity
public class Birthday implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	@Column(length = 32000)
	private String name;

	private Date birthday;

	private String contactId;

	private boolean anniversary;

	/** the label of an other date; empty for a birthday */
	private String type;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public Date getBirthday() { return birthday; }
	public void setBirthday(Date birthday) { this.birthday = birthday; }

	public String getContactId() { return contactId; }
	public void setContactId(String contactId) { this.contactId = contactId; }

	public boolean isAnniversary() { return anniversary; }
	public void setAnniversary(boolean anniversary) { this.anniversary = anniversary; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
