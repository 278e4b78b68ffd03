package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.apache.commons.lang.StringUtils;

/**
 * An attachment of a {@link MailDraft}.
 */
@Entity
public class MailDraftAttachment implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}

	public int fkMailDraft;

	@Column(length = 32000)
	public String mimeType;

	@Column(length = 32000)
	public String filename;

	@Lob
	@Column(columnDefinition = "blob")
	public byte[] data;

	public MailDraftAttachment() {}

	/**
	 * @return whether both attachments hold the same content for the same draft
	 */
	public boolean equalsWithoutPk(MailDraftAttachment other) {
		return fkMailDraft == other.fkMailDraft
				&& StringUtils.equals(mimeType, other.mimeType)
				&& StringUtils.equals(filename, other.filename)
				&& Arrays.equals(data, other.data);
	}
}
