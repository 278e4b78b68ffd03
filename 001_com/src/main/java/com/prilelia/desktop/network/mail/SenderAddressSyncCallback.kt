/*
 * ListSyncer callbacks that pair entries by pk and copy fresh values onto matched entries. New and
 * stale entries are recorded in the caller's added and removed lists rather than applied directly.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.mails.MailSenderAddress

class SenderAddressSyncCallback(
	private val added: ArrayList<MailSenderAddress>,
	private val removed: ArrayList<MailSenderAddress>
) :
	ListSyncCallback<MailSenderAddress, MailSenderAddress> {
	override fun matches(received: MailSenderAddress, inDb: MailSenderAddress): Boolean {
		return received.pk == inDb.pk
	}

	override fun onUpdated(received: MailSenderAddress, inDb: MailSenderAddress) {
		inDb.copyFrom(received)
	}

	override fun onAdded(received: MailSenderAddress) {
		added.add(received)
	}

	override fun onRemoved(inDb: MailSenderAddress) {
		removed.add(inDb)
	}
}
