/*
 * On focus loss, signaled by p3 being false, tells IMAPLoginController that the email address may
 * have changed.
 */
package com.prilelia.desktop.controller

internal class EmailChangeListener(private val controller: IMAPLoginController) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        if (!(p3 as Boolean)) {
            controller.onEmailAddressChanged()
        }
    }
}
