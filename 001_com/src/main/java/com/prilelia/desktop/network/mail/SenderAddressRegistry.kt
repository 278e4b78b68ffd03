/*
 * Keeps an observable list of the addresses mail can be sent from: one per account plus one per
 * stored alias. rebuild runs once at construction and again on every account list change. It
 * builds the complete list on the calling thread, then merges it into senderAddresses on the FX
 * thread. Matched entries are updated in place and only the differences are added or removed.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.persistency.Database
import com.sun.javafx.collections.ObservableListWrapper
import javafx.collections.ObservableList

/**
 * Holds a list of all supported possible sender addresses, including alternative e-mail
 * addresses of the account.
 */
class SenderAddressRegistry(private val accounts: ObservableList<MailAccount>) {
	@JvmField
	val senderAddresses = ObservableListWrapper(ArrayList<MailSenderAddress>())

	init {
		accounts.addListener(SenderAddressListener(this))
		rebuild()
	}

	/**
	 * Rebuilds the list.
	 */
	fun rebuild() {
		val accountAddresses =
			accounts.map { MailSenderAddress(it.pk, it.emailaddress) }

		val list = accountAddresses.toMutableList()

		// The condition 1=1 loads every alias row on each rebuild.
		val aliases =
			Database.getInstance().selectWhere(MailAlias::class.java, "1=1", null)

		list.addAll(aliases.map {
			MailSenderAddress(
				it.fkMailAccount,
				it.pk,
				it.sendAsEmail,
				it
			)
		})

		// The merge runs later on the FX thread, so rebuild returns before senderAddresses
		// reflects the new list.
		DialogUtils.runOnFxThread {
			syncSenderAddresses(list, this)
		}
	}

	companion object {
		private fun syncSenderAddresses(
			map: List<MailSenderAddress>,
			senderAddressRegistry: SenderAddressRegistry,
		) {
			val added = ArrayList<MailSenderAddress>()
			val removed = ArrayList<MailSenderAddress>()

			// Additions and removals are collected first and applied after the sync, so the list
			// is not changed while ListSyncer walks it.
			ListSyncer.syncLists(map, senderAddressRegistry.senderAddresses,
			                     SenderAddressSyncCallback(added, removed))

			senderAddressRegistry.senderAddresses.removeAll(removed)
			senderAddressRegistry.senderAddresses.addAll(added)
		}
	}
}
