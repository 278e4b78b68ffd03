/*
 * Carries one failed URL, an optional numeric result code, and a message.
 */
package com.prilelia.desktop.view.mails

class InvalidUrlResult(val url: String, val resultCode: Int?, val resultMessage: String)
