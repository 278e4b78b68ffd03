package com.prilelia.desktop.view.mails

internal object MailFolderTitleMapBuilder : () -> HashMap<String, Pair<String, List<String>>> {
    // Maps every extension to its title and the title's full extension list.
    override fun invoke(): HashMap<String, Pair<String, List<String>>> {
        val titleMap = HashMap<String, Pair<String, List<String>>>()
        // When an extension appears under several titles, iteration order decides which one wins.
        AttachmentListHandler.extensionsByTitle.forEach(MailFolderTitleCollector(titleMap))
        return titleMap
    }
}
