package com.prilelia.desktop.foundation

/**
 * Thrown when the mail server refuses the account's login; [details] is the server's answer.
 */
class MailAuthException(val details: String?, cause: Throwable? = null) : Exception(details, cause)
