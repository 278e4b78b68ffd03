package com.prilelia.desktop.controller

import javax.mail.internet.InternetAddress
import kotlin.jvm.functions.Function1

/**
 * Decoded personal name of an address, or the address itself if it has none.
 */
internal object AddressDisplayName : Function1<InternetAddress, CharSequence> {
    override fun invoke(t: InternetAddress): CharSequence {
        val personal = t.personal;
        // Personal names can be MIME encoded words; with none, the bare address is shown.
        return if (personal != null) {
            AppUtils.decodeMimeWord(personal);
        } else {
            t.address
        }
    }
}
