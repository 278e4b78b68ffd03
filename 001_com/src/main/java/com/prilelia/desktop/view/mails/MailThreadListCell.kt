/*
 * Shows a mail thread by loading a new item pane from FXML on each update. It then queries the
 * thread's messages off the UI thread and hands the first one after date sorting, plus its labels,
 * to the pane's controller.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailMessageDateComparator
import com.prilelia.desktop.persistency.Database
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.control.ListCell
import javafx.scene.layout.Pane

class MailThreadListCell(private val listView: MailListView) : ListCell<MailThread>() {

	override fun updateItem(thread: MailThread?, empty: Boolean) {
		super.updateItem(thread, empty)
		text = ""
		if (!empty) {
			val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/maillistviewitem.fxml"), listView.programSettings.bundle)

			val pane = loader.load<Pane>()
			// Pane width tracks the list width minus 30 pixels, for both preferred and maximum
			// width.
			pane.prefWidthProperty().bind(getListView().widthProperty().add(-30))
			pane.maxWidthProperty().bind(getListView().widthProperty().add(-30))
			graphic = pane
			val controller : MailListViewItem = loader.getController()
			// Load the newest message of the thread in the background, then fill the item on the UI thread
			Thread {
				// Messages match on both account key and thread id. An empty result yields null,
				// which is still passed on to getMessageLabels and setData.
				val message : MailMessage? = Database.getInstance()
						.selectWhere(MailMessage::class.java,
								"fkMailAccount=? AND threadId=?",
								listOf(thread!!.fkMailAccount, thread.threadId)).let {
							if (it.isEmpty()) {
								null
							} else {
								if (it.size > 1) {
									it.sortWith(MailMessageDateComparator<MailMessage>())
								}
								it[0]
							}
						}

				val labelsForMessage = MailManager.getMailStorage().labelMessages.getMessageLabels(message)
				// setData touches JavaFX nodes, so it is queued onto the application thread rather
				// than run from this worker.
				Platform.runLater {
					controller.setData(message, labelsForMessage, listView.programSettings, thread, thread.fkMailAccount, listView.comboLabel.selectionModel.selectedItem, listView)
				}
			}.start()
		}
	}
}
