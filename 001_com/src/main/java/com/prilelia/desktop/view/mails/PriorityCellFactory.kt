/*
 * Cell factory for priority lists. Each call returns a new PriorityListCell that shares the given
 * resource bundle, and the ListView argument is not used.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.mails.EmailPriority
import java.util.ResourceBundle
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class PriorityCellFactory(
		private val bundle: ResourceBundle)
	: Callback<ListView<EmailPriority>, ListCell<EmailPriority>> {

	override fun call(param: ListView<EmailPriority>?): ListCell<EmailPriority> {
		return PriorityListCell(bundle)
	}

}
