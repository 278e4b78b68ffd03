package com.prilelia.desktop.model.attachments

import com.prilelia.desktop.persistency.AppConstants
import com.prilelia.desktop.foundation.Utils
import java.io.File

/**
 * Where the raw messages of POP3 accounts are archived: one zip file per account.
 */
object MailArchiveFiles {
    fun mailArchiveFile(accountPk: Int): File {
        return File(File(Utils.getDataDirectory(), AppConstants.appName), "mailarchive_$accountPk.zip")
    }
}
