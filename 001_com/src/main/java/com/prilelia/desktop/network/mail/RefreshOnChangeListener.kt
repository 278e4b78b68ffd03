/*
 * Any change to the observed list schedules the store's mailsChangedListener notification on the
 * JavaFX thread. The details of the change are ignored.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.DialogUtils
import javafx.collections.ListChangeListener

class RefreshOnChangeListener(private val store: NotifyingMailCache<*>) : ListChangeListener<Any> {

	override fun onChanged(c: ListChangeListener.Change<out Any>?) {
		DialogUtils.runOnFxThread { refresh(store) }
	}

	companion object {
		private fun refresh(store: NotifyingMailCache<*>) {
			// just refresh
			store.mailsChangedListener.notifyListeners()
		}

	}
}
