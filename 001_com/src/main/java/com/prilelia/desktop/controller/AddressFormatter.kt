package com.prilelia.desktop.controller

import javax.mail.internet.InternetAddress
import kotlin.jvm.functions.Function1
import org.apache.commons.lang.StringUtils

/**
 * Includes the decoded personal name, quoted where needed, before the address.
 */
internal object AddressFormatter : Function1<InternetAddress, CharSequence> {
    override fun invoke(t: InternetAddress): CharSequence {
        val personal = t.personal;
        return if (personal != null) {
            // If it contains a comma, @ or ", we need to add quotes:
            val decoded = StringUtils.trim(AppUtils.decodeMimeWord(personal));
            // Strips one outer pair of quotes before escaping; the length check keeps a lone quote
            // character as it is.
            val unquoted = if (decoded.startsWith("\"") && decoded.endsWith("\"") && decoded.length >= 2) decoded.substring(1, decoded.length-1) else decoded
            val escaped = unquoted.replace("\"", "\\\"")
            // Example: a personal name written with quotes as "Doe, Jane" gives "Doe, Jane"
            // <address>, quoted once, not twice.
            val name = if (escaped.contains(",") || escaped.contains("@") || StringUtils.contains(escaped, "\"")) {
                "\"$escaped\""
            } else {
                escaped
            }
            "$name <${t.address}>"
        } else {
            t.address
        }
    }
}
