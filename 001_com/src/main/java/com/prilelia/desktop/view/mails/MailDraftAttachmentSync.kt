/*
 * Sync callbacks that mirror a received list of draft attachments into the database. Stored
 * entries with no match are deleted, and new ones are saved. Matches are judged by content,
 * ignoring the primary key.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.mails.MailDraftAttachment
import com.prilelia.desktop.persistency.Database

class MailDraftAttachmentSync : ListSyncCallback<MailDraftAttachment, MailDraftAttachment> {

	override fun onRemoved(inDb: MailDraftAttachment) {
		Database.getInstance().deleteEntity(inDb)
	}

	override fun onUpdated(received: MailDraftAttachment, inDb: MailDraftAttachment) {
		// A matched attachment is not written back. It only takes over the stored primary key,
		// which ties it to the existing row.
		received.pk = inDb.pk
	}

	override fun onAdded(received: MailDraftAttachment) {
		Database.getInstance().save(received)
	}

	override fun matches(received: MailDraftAttachment, inDb: MailDraftAttachment): Boolean {
		return received.equalsWithoutPk(inDb)
	}
}
