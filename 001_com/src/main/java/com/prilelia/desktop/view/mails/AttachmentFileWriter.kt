/*
 * Writes a mail attachment's raw bytes into the given file, replacing any earlier contents.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment
import java.io.File

class AttachmentFileWriter(private val attachment: MailAttachment) : Function1<File, Unit> {

	override fun invoke(tmpFile: File) {
		tmpFile.writeBytes(attachment.data)
	}


}
