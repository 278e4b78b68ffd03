/*
 * Turns folder change notifications into delayed work through TimerScheduler. A message count
 * change later refreshes the list view, and a flag change later reselects the affected folder
 * through MailManager.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.TimerScheduler
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager

/**
 * Handles folder changes by scheduling a list refresh or a folder reload after a short delay.
 */
internal class FolderChangeHandler internal constructor(private val listView: MailListView) :
    Function2<MailFolderChangeType, MailLabel, Unit> {
    override fun invoke(changeType: MailFolderChangeType, label: MailLabel) {
        // Change types other than MESSAGE_COUNT and MESSAGE_FLAGS are ignored.
        when (changeType) {
            MailFolderChangeType.MESSAGE_COUNT -> {
                // The label is not used here, because the whole list is refreshed instead.
                TimerScheduler.scheduleDelayed(
                    listView,
                    Runnable { this.refreshList(listView) },
                    1000L
                )
            }

            MailFolderChangeType.MESSAGE_FLAGS -> TimerScheduler.scheduleDelayed(
                listView,
                Runnable { this.reloadFolder(label) },
                1000L
            )

            else -> {}
        }
    }

    private fun refreshList(listView: MailListView) {
        listView.onRefresh(null)
    }

    private fun reloadFolder(label: MailLabel) {
        MailManager.selectFolder(label)
    }
}
