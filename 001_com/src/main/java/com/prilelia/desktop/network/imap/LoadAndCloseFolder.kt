/*
 * Runs one search over a folder that the caller opened, then closes it. When running is true, the
 * OR of the search terms fetches at most 40 of the last matches for batchIndex into messages,
 * passing each to callback. progress reaches 1.0 even when the search throws.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.ProgressListener
import javax.mail.search.OrTerm

/**
 * Closes a remote folder, but only after completing the search. Also, this performs the progress callback.
 */
@Suppress("UNCHECKED_CAST")
internal class LoadAndCloseFolder(
	private val running: javafx.beans.property.BooleanProperty,
	private val sync: IMAPSync, private val batchIndex: Int, private val messages: ArrayList<MailMessage>,
	private val folder: javax.mail.Folder, private val searchTerms: ArrayList<javax.mail.search.SearchTerm>,
	private val callback: (MailMessage) -> Unit,
	private val progress: ProgressListener) : () -> Unit {
	override fun invoke() {
		if (running.get()) {
			try {
				sync.searchAndFetchFor(batchIndex,
									   messages, folder,
									   40,
									   OrTerm(searchTerms.toArray(arrayOfNulls<javax.mail.search.SearchTerm>(0))), callback, null)
			} finally {
				progress.progress(1.0f)
			}

		}
		// Closed without expunging, whether or not running was set.
		folder.close(false)
	}
}
