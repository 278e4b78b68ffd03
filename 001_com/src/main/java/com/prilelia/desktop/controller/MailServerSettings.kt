/*
 * Immutable IMAP and SMTP host, port and username-format settings; only the IMAP port has a
 * default, 993.
 */
package com.prilelia.desktop.controller

class MailServerSettings(
    val imapHost: String,
    val imapPort: Int = 993,
    val smtpHost: String,
    val smtpPort: Int,
    val imapUsernameWithoutHost: Boolean = false,
    val smtpUsernameWithoutHost: Boolean = false,
)
