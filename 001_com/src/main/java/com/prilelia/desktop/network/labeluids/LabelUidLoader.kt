package com.prilelia.desktop.network.labeluids

import com.prilelia.desktop.model.db.mails.Pop3UID
import com.prilelia.desktop.persistency.Database

/**
 * Loads the stored POP3 uids of a mail label.
 */
internal class LabelUidLoader(private val labelId: Int?): () -> List<String> {
    /**
     * Returns one uid string for each stored Pop3UID row of the label.
     */
    override fun invoke(): List<String> {
        val uids = Database.getInstance().selectWhereArgs(Pop3UID::class.java, "fkMailLabel=?", labelId)
        return uids.map { it.uid }
    }
}
