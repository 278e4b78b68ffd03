package com.prilelia.desktop.model.attachments

import java.io.File

/**
 * A file whose name holds no characters that are not allowed in file names.
 */
class SanitizedFile(file: File) : File(file.parentFile, sanitize(file.name)) {

    companion object {
        @JvmStatic
        fun sanitize(name: String?): String {
            return (name ?: "").replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
        }
    }
}
