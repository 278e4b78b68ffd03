/*
 * Stores one file attached to an event as a JPA entity, linked to its event by fkEvent, which has
 * a database index for lookups by event. An attachment can be filled from an AttachmentEntity or
 * copied from another attachment.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.common.json.AttachmentEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * A file attached to an event (Google Drive file or a locally stored copy).
 */
@Entity
@Table(name = "Attachment", indexes = { @Index(name = "AttachmentFkEvent", columnList = "fkEvent") })
public class Attachment implements PrimaryKeyed {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk; }

	public int fkEvent;

	@Column(length = 32000)
	public String title;

	public String mimeType;

	@Column(length = 32000)
	public String iconLink;

	public String fileId;

	@Column(length = 32000)
	public String fileUrl;

	public boolean deleted;

	public Attachment() {
	}

	// Copies the five descriptive fields only; fkEvent stays 0 and deleted stays false until the
	// caller sets them, and pk stays 0 until the entity is stored.
	public Attachment(AttachmentEntity entity) {
		this.title = entity.title;
		this.mimeType = entity.mimeType;
		this.iconLink = entity.iconLink;
		this.fileId = entity.fileId;
		this.fileUrl = entity.fileUrl;
	}

	/**
	 * @return a copy not stored yet
	 */
	public Attachment createNewCopy() {
		// Copies every field except pk, so the copy gets its own key when saved while keeping the
		// same event and deleted flag.
		Attachment copy = new Attachment();
		copy.fkEvent = fkEvent;
		copy.title = title;
		copy.mimeType = mimeType;
		copy.iconLink = iconLink;
		copy.fileId = fileId;
		copy.fileUrl = fileUrl;
		copy.deleted = deleted;
		return copy;
	}

	public int getFkEvent() {
		return fkEvent;
	}

	public void setFkEvent(int fkEvent) {
		this.fkEvent = fkEvent;
	}

	public String getTitle() {
		return title;
	}

	public String getIconLink() {
		return iconLink;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
