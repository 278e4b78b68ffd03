/*
 * Turns each mail display style into its localized caption from the list view's settings bundle,
 * and blanks the text of empty cells so recycled cells drop stale captions.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.control.ListCell

class DisplayStyleListCell(private val listView: MailListView) : ListCell<MailListView.DisplayStyle>() {

	override fun updateItem(style: MailListView.DisplayStyle?, empty: Boolean) {
		super.updateItem(style, empty)
		when {
			empty -> text = ""
			style == MailListView.DisplayStyle.THREADS -> text = listView.programSettings.bundle.getString("mailthreads")
			style == MailListView.DisplayStyle.MESSAGES -> text = listView.programSettings.bundle.getString("mailmessages")
		}
	}

}
