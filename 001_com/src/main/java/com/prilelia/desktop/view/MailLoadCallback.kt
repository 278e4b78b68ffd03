package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailMessage
import javafx.scene.control.ProgressIndicator

/**
 * A callback to display the content of an email when it has been loaded.
 */
private class MailLoadCallback(private val progressIndicator: ProgressIndicator, private val emailRow: EmailRow):
		(MailMessage?, Throwable?) -> Unit {

	/**
	 * The indicator is hidden in every case. An error wins over a message, and when both are null
	 * nothing is shown.
	 */
	override fun invoke(m: MailMessage?, e: Throwable?) {
		// Hide the progress indicator
		DialogUtils.setNodeVisible(progressIndicator, false)

		// Show the loaded content or the error:
		if (e != null) {
			e.printStackTrace()
			emailRow.showError(e)
		} else if (m != null) {
			emailRow.showMessage(m)
		}
	}

}
