/*
 * Observer that refreshes the chooser's search results each time it is notified of a change.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ChangeObserver2

class MailChooserChangeListener(private val chooser: MailChooserController) : ChangeObserver2 {

	override fun changed() {
		chooser.refreshSearchResults()
	}

}
