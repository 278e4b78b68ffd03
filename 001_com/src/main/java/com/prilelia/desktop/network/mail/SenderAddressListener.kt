/*
 * Rebuilds the registry on every account list change, whatever the kind of change.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import javafx.collections.ListChangeListener

class SenderAddressListener(private val registry: SenderAddressRegistry) :
	ListChangeListener<MailAccount> {
	override fun onChanged(c: ListChangeListener.Change<out MailAccount>?) {
		registry.rebuild()
	}

}
