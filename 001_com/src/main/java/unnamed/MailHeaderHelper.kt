package unnamed

import javax.mail.Part

/**
 * Reads single header values of a mail part.
 */
object MailHeaderHelper {
    /**
     * Returns the first value of the header [name] of [part] (null if there is none),
     * cut to [maxLength] characters unless [maxLength] is negative.
     */
    fun getHeaderValue(part: Part, name: String, maxLength: Int): String? {
        val value = part.getHeader(name)?.firstOrNull() ?: return null
        return if (maxLength >= 0 && value.length > maxLength) value.substring(0, maxLength) else value
    }
}
