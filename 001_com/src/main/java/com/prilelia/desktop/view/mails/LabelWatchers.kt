/*
 * Keeps one folder listener per account label returned for the selected label, and all of them
 * report to the single change callback. Each watchLabel call first re-syncs every previously
 * watched folder by name, then replaces the watcher list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailRepository

class LabelWatchers(private val changeDetectedListener: (MailFolderChangeType, MailLabel) -> Unit) {
    private val watchers = ArrayList<LabelWatcher>()
    private var currentLabel: MailLabel? = null
    fun watchLabel(label: MailLabel?) {
        for (existingWatcher in watchers) {
            MailManager.syncFolderByName(
                    existingWatcher.mailAccount,
                    existingWatcher.mailLabel.name,
                    existingWatcher.watcherInterface)
        }
        watchers.clear()
        currentLabel = label

        // A null label leaves the list empty, so nothing is watched until a later call.
        if (label != null) {
            for (actual in MailRepository.labelsFor(label)) {
                // Labels whose account key finds no stored account are skipped without a watcher.
                MailManager.getMailStorage().accountStore.getByPk(actual.fkMailAccount)?.let { account ->
                    val watcher = MailFolderListener(account, actual, changeDetectedListener)
                    MailManager.syncFolder(account, actual, watcher)
                    watchers.add(LabelWatcher(actual, account, watcher))
                }
            }
        }
    }

}
