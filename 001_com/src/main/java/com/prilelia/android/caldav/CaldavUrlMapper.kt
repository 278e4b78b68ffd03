/*
 * Rewrites the web calendar URLs of two hosts to their CalDAV hosts, keeping only the path after
 * the matched prefix of 33 or 32 characters. Other URLs and null pass through unchanged.
 */
package com.prilelia.android.caldav

object CaldavUrlMapper {
    @JvmStatic
    fun toCaldavUrl(url: String?): String? {
        var result = url
        if (result != null && result.startsWith("https://kalender.gmx.net/begenda/")) {
            result = "https://caldav.gmx.net/begenda/${result.substring(33)}"
        }
        if (result != null && result.startsWith("https://kalender.web.de/begenda/")) {
            result = "https://caldav.web.de/begenda/${result.substring(32)}"
        }
        return result
    }
}
