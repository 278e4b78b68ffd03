/*
 * Returns the extension map held by the lazy value in AttachmentListHandler.
 */
package com.prilelia.desktop.view.mails

internal object MailFolderTitles {
    fun getFolderTitles(): HashMap<String, Pair<String, List<String>>> {
        return AttachmentListHandler.lazyExtensionsByType.value
    }
}
