/*
 * Parses mail addresses and works out the received date of a MimeMessage. parseAddresses rebuilds
 * each parsed address with its personal name encoded as UTF-8. parseReceivedDate uses the
 * message's own received date, then the latest date found in its Received headers, then the
 * current time.
 */
package com.prilelia.desktop.network.mail

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

object MailParser {
    @JvmStatic
    fun parseAddresses(text: String?): Array<InternetAddress> {
        val addresses = InternetAddress.parse(text)
        return addresses.map { parseAddress(it) }
                .toTypedArray()
    }

    private fun parseAddress(it: InternetAddress): InternetAddress {
        val unicodeString = it.toUnicodeString()
        var name = unicodeString.removeSuffix(" <" + it.address + ">")
        if (name.startsWith("\"")) {
            name = name.substring(1)
        }
        if (name.endsWith("\"")) {
            name = name.substring(0, name.length - 1)
        }
        // Turning the address into a string and parsing it again yields a fresh InternetAddress
        // that carries the UTF-8 encoded name.
        return InternetAddress.parse(InternetAddress(it.address, name, "utf-8").toString())[0]
    }

    fun parseReceivedDate(mimeMessage: MimeMessage): Date {
        if (mimeMessage.receivedDate != null) {
            return mimeMessage.receivedDate
        }
        val receivedHeaders = mimeMessage.getHeader("Received")
        // With no received date and no Received header, the current time is returned.
        if (receivedHeaders == null) {
            return Calendar.getInstance().time
        }
        // Locale.US lets English day and month names parse whatever the default locale is.
        val format = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US)
        var result = Calendar.getInstance().time
        // The result starts at the epoch, so the first date that parses later than it replaces it.
        result.time = 0
        var hasParsedDate = false
        for (receivedHeader in receivedHeaders) {
            val pattern = Pattern.compile(RECEIVED_HEADER_PATTERN)
            val matcher = pattern.matcher(receivedHeader)
            // The pattern keeps everything after the first semicolon, as in "from x by y; <date>".
            // matches() needs the whole header, and . skips line breaks, so a header that still
            // has a line break does not match.
            if (matcher.matches()) {
                val part: String? = matcher.group(1)
                if (part != null) {
                    try {
                        val receivedDate = format.parse(part.trim { c -> c <= ' ' })
                        // Across several headers the latest date wins.
                        if (receivedDate.after(result)) {
                            result = receivedDate
                            hasParsedDate = true
                        }
                    } catch (e: ParseException) {
                        // headers with an unparsable date are skipped
                    }
                }
            }
        }
        // If no header gave a date, the current time is returned instead of the epoch start.
        return if (hasParsedDate) {
            result
        } else {
            Calendar.getInstance().time
        }
    }

    private val RECEIVED_HEADER_PATTERN = "^[^;]+;(.+)$"
    private val DATE_FORMAT_PATTERN = "EEE, d MMM yyyy HH:mm:ss Z"

}
