/*
 * Deletes files in the Exchange upload directory that no pending attachment row names, and
 * resolves an attachment to its file in that directory.
 */
package com.prilelia.common.exchange

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.persistency.Database
import com.prilelia.notshared.ExchangeAttachmentStore
import java.io.File

object ExchangeAttachments : ExchangeAttachmentStore() {
    fun deleteStaleUploads(context: ConvertTranslations) {
        // Keeps the fileUrl of rows whose fileUrl starts with exchangeupload and whose fileId is
        // null.
        val attachments = (Database.getInstance().selectWhere(Attachment::class.java, "fileUrl LIKE 'exchangeupload%' AND fileId IS NULL", null) as List<Attachment>)
                .map { it.fileUrl }
        val uploadDirectory = getUploadDirectory(context)
        if (uploadDirectory.exists())
            // A file is kept only if its bare name equals one of those fileUrl values.
            uploadDirectory.listFiles()?.forEach { if (!attachments.contains(it.name)) it.delete() }
    }

    fun getAttachmentFile(attachment: Attachment, context: ConvertTranslations): File {
        return File(getUploadDirectory(context), attachment.fileUrl)
    }
}
