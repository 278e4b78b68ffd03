/*
 * Maps MIME types to file suffixes and back from a fixed table. It also splits semicolon-joined,
 * URL-encoded text into decoded, non-blank parts.
 */
package com.prilelia.common.formatting

import java.net.URLDecoder
import java.util.Locale
import org.apache.commons.lang.StringUtils

object MimeTypes {
    private val mimeToSuffix: Map<String, String> = mapOf(
        "image/jpg" to "jpg",
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "application/pdf" to "pdf",
        "video/mp4" to "mp4",
        "audio/wav" to "wav"
    )
    /**
     * Built on first use by inverting the table. "jpg" keeps the last mapping, "image/jpeg", and
     * "jpeg" is added by hand.
     */
    private val suffixToMime: Map<String, String> by lazy {
        mimeToSuffix.entries.associate { (mime, suffix) -> suffix to mime.lowercase(Locale.getDefault()) }.toMutableMap().also {
            it["jpeg"] = "image/jpg"
        }
    }

    private fun getSuffixToMimeMap(): Map<String, String> = suffixToMime

    @JvmStatic
    fun splitAndDecode(value: String?): List<String> {
        if (value == null) return emptyList()
        return value.split(";")
            .map { part -> URLDecoder.decode(part, "utf-8") }
            .filterNot { part -> StringUtils.isBlank(part) }
    }

    /**
     * MIME lookups ignore case, but the suffix lookups below do not.
     */
    @JvmStatic
    fun getSuffixForMimeType(mimeType: String): String? = mimeToSuffix[mimeType.lowercase(Locale.getDefault())]
    /**
     * Unknown suffixes fall back to "application/binary", while findMimeTypeForSuffix returns null
     * for them.
     */
    fun getMimeTypeForSuffix(suffix: String): String? = getSuffixToMimeMap()[suffix] ?: "application/binary"
    fun findMimeTypeForSuffix(suffix: String): String? = getSuffixToMimeMap()[suffix]
}
