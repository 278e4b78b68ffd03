/*
 * Joins JavaMail message-changed and message-count callbacks with a setter for the IMAP folder
 * being watched.
 */
package com.prilelia.desktop.view.mails

import com.sun.mail.imap.IMAPFolder
import javax.mail.event.MessageChangedListener
import javax.mail.event.MessageCountListener

interface FolderChangeListener: MessageChangedListener, MessageCountListener {
    fun setFolder(folder: IMAPFolder?)
}
