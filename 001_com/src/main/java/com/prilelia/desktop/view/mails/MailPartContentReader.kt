package com.prilelia.desktop.view.mails

import javax.mail.Part

/**
 * Returns the content of a mail part
 */
class MailPartContentReader(private val part: Part) : () -> Any? {
    /**
     * Reading content makes JavaMail decode the part, which may throw IOException or
     * MessagingException.
     */
    override fun invoke(): Any? {
        return part.content
    }
}
