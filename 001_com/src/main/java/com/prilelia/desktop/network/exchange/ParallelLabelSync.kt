/*
 * Runs one shared LabelSyncTask over either the single label chosen in the sync options or all of
 * the account's labels. The labels are processed on a parallel stream, and the task returns Unit.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.view.mails.SyncMailsProgressView

@Suppress("unused")
internal class ParallelLabelSync(
    private val labelSource: MailSyncOptions, private val exchangeSync: ExchangeMailAdapter,
    private val progressView: SyncMailsProgressView?,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val labels = if (labelSource.syncLabel != null) listOf(labelSource.syncLabel!!) else
            MailManager.getMailStorage().labels.getSortedLabels(exchangeSync.mailAccount.pk)
        val stream = labels.parallelStream()
        val syncTask = LabelSyncTask(progressView, exchangeSync, labelSource)
        // forEach on a parallel stream gives no ordering and calls the same syncTask from several
        // threads at once. It returns only after every label is done.
        stream.forEach { syncTask(it) }
        return Unit
    }

}
