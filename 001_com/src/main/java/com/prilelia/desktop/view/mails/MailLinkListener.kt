/*
 * Callback for opened links, given the href, current path and a flag.
 */
package com.prilelia.desktop.view.mails

interface MailLinkListener {
    fun onLinkOpened(href: String, currentPath: String, contains: Boolean)
}
