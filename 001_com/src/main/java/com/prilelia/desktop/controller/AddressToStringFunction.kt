/*
 * Turns an address into text through the address class's own toString, unchanged.
 */
package com.prilelia.desktop.controller

import javax.mail.internet.InternetAddress
import kotlin.jvm.functions.Function1

private object AddressToStringFunction : Function1<InternetAddress, CharSequence> {
    override fun invoke(t: InternetAddress): CharSequence =
        t.toString()
}
