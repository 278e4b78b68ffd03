package com.prilelia.desktop.view.mails

import javax.mail.Part
import javax.mail.internet.ContentType

/**
 * Determines the file name of a mail part
 */
class MailPartFileNameReader(private val part: Part) : () -> String? {
    override fun invoke(): String? {
        // The content type's "name" parameter wins. The data handler's name is used only when that
        // parameter is absent.
        val contentType = ContentType(MessageParser.getNormalizedContentType(part))
        return contentType.getParameter("name") ?: part.dataHandler.name
    }
}
