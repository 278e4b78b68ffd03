package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

/**
 * An attachment (or an inline part) of a mail message.
 */
@Entity
@Table(name = "MailAttachment", indexes = { @Index(name = "MailAttachmentFkMailMessage", columnList = "fkMailMessage") })
public class MailAttachment implements PrimaryKeyed, Cloneable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public int fkMailMessage;

	@Column(length = 32000)
	public String mimeType;

	/**
	 * true if the part is shown inside the body (referenced by its content ID).
	 */
	public boolean isBodyPart;

	@Column(length = 32000)
	public String cid;

	@Lob
	@Column(columnDefinition = "blob")
	public byte[] data;

	@Column(length = 32000)
	public String filename;

	public String contentDisposition;

	public MailAttachment() {}

	public MailAttachment(String mimeType, boolean isBodyPart, String cid, byte[] data, String filename) {
		this.mimeType = mimeType;
		this.isBodyPart = isBodyPart;
		this.cid = cid;
		this.data = data;
		this.filename = filename;
	}

	/**
	 * @return the file name, or else the name parameter of the content type, or else the content ID
	 */
	public String findFilename() {
		if (!StringUtils.isBlank(filename)) {
			return filename;
		}
		String name = StringUtils.substringBetween(mimeType, "name=\"", "\"");
		if (StringUtils.isBlank(name)) {
			name = StringUtils.substringAfter(mimeType, "name=");
		}
		if (!StringUtils.isBlank(name)) {
			return name.trim();
		}
		return StringUtils.isBlank(cid) ? null : StringUtils.strip(cid, "<>");
	}

	public MailAttachment(String mimeType, boolean isBodyPart, String cid, byte[] data, String filename, String contentDisposition) {
		this(mimeType, isBodyPart, cid, data, filename);
		this.contentDisposition = contentDisposition;
	}

	/** A copy of the attachment's fields (the content is shared). */
	@Override
	public MailAttachment clone() {
		try {
			return (MailAttachment) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
