package com.prilelia.desktop.view.mails

/**
 * What changed in a watched mail folder.
 */
enum class MailFolderChangeType {
    MESSAGE_COUNT, MESSAGE_FLAGS
}
