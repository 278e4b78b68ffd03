/*
 * Stores a copy of a file, or of raw bytes, in one shared upload folder under a new unique name
 * and returns the new File. Both save methods build names the same way: prefix, current
 * milliseconds, underscore, random UUID, then the source extension or a fallback.
 */
package com.prilelia.notshared

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.Utils
import java.io.File
import java.util.UUID
import org.apache.commons.lang.StringUtils

open class ExchangeAttachmentStore {

    private val filePrefix = "exchangeupload"

    /**
     * The source file is left in place. For example, a source named "notes" with defaultSuffix
     * "txt" yields exchangeupload<millis>_<uuid>.txt.
     */
    fun saveFileCopy(context: ConvertTranslations, file: File, defaultSuffix: String): File {
        val dir = getUploadDirectory(context)
        // Creates the folder and any missing parents before the write.
        dir.mkdirs()
        var filename = filePrefix + System.currentTimeMillis() + "_" + UUID.randomUUID()

        var suffix = StringUtils.substringAfterLast(file.name, ".")
        if (StringUtils.isBlank(suffix)) {
            suffix = defaultSuffix
        }
        filename += "." + suffix

        val target = File(dir, filename)
        Utils.copyFile(file, target)

        return target
    }

    fun saveBytes(context: ConvertTranslations, byteArray: ByteArray, filename: String): File {
        val dir = getUploadDirectory(context)
        dir.mkdirs()
        var targetName = filePrefix + System.currentTimeMillis() + "_" + UUID.randomUUID()

        // Only the extension of filename is kept. A name with no dot gets "dat".
        var suffix = StringUtils.substringAfterLast(filename, ".")
        if (StringUtils.isBlank(suffix)) {
            suffix = "dat"
        }
        targetName += "." + suffix

        val target = File(dir, targetName)
        target.writeBytes(byteArray)

        return target
    }

    companion object {
        @JvmStatic
        protected fun getUploadDirectory(context: ConvertTranslations): File {
            // The folder depends only on Utils.uploadDirectory(), so every call resolves to the
            // same ExchangeAttachmentsUpload directory.
            return File(Utils.uploadDirectory(), "ExchangeAttachmentsUpload")
        }
    }
}
