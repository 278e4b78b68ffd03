/*
 * Holds one page of Gmail threads with a paging token and a size estimate, and turns each thread
 * into a MailThread for a given account.
 */
package com.prilelia.desktop.model.json

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailThread
import java.math.BigInteger

class GMailThreads {
    var threads: List<GMailThread>? = null
    var nextPageToken: String? = null
    var resultSizeEstimate: Int? = null


    class GMailThread {
        var id: String? = null
        var snippet: String? = null

        var historyId: BigInteger? = null

        var messages: List<GMailUserMessage>? = null

        /**
         * Passes the account's pk, id, snippet and historyId, and joins the message ids with
         * spaces: ids a and b give "a b", and null messages give null.
         */
        fun asMailThread(mailAccount: MailAccount): MailThread = MailThread(
                mailAccount.pk,
                id,
                snippet,
                historyId,
                messages?.map { it.id }?.joinToString(" ")
        )
    }
}
