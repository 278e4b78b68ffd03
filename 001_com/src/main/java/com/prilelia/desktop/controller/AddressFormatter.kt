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
            val s = StringUtils.trim(AppUtils.decodeMimeWord(personal));
            val personal2 = if (s.startsWith("\"") && s.endsWith("\"") && s.length >= 2) s.substring(1, s.length-1) else s
            val s2 = personal2.replace("\"", "\\\"")
            val name = if (s2.contains(",") || s2.contains("@") || StringUtils.contains(s2, "\"")) {
                "\"$s2\""
            } else {
                s2
            }
            "$name <${t.address}>"
        } else {
            t.address
        }
    }
}
