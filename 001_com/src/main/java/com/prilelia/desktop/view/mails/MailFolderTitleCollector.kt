/*
 * Maps each extension in a title's list to that title and list; a later title overwrites a
 * duplicate extension.
 */
package com.prilelia.desktop.view.mails

internal class MailFolderTitleCollector(private val titleMap: HashMap<String, Pair<String, List<String>>>) : (String, List<String>) -> Unit {
    override fun invoke(title: String, list: List<String>) = list.forEach {ext ->
        titleMap[ext] = Pair(title, list)
    }
}
