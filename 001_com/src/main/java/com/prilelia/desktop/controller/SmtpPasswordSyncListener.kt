/*
 * When the password field loses focus and the SMTP password is blank, copies the password into the
 * SMTP password field. A non-blank SMTP password is never overwritten.
 */
package com.prilelia.desktop.controller

import org.apache.commons.lang.StringUtils

internal class SmtpPasswordSyncListener(private val controller: IMAPLoginController) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        val focused = p3 as Boolean
        if (!focused && StringUtils.isBlank(controller.textFieldSmtpPassword.text)) {
            controller.textFieldSmtpPassword.text = controller.textFieldPassword.text
        }
    }
}
