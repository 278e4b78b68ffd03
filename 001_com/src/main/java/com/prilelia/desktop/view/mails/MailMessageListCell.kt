/*
 * Draws one mail message through a lazily created item pane, then colors the cell by message age
 * and by account. Each update loads the message's labels and hands them, with the selected combo
 * label, to the item controller. The age coloring keeps its StyleBuilder in a field so the account
 * border can extend it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ColorStyle
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StyleBuilder
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.geometry.Insets
import javafx.scene.control.ListCell
import javafx.scene.layout.Pane
import java.util.Calendar

class MailMessageListCell(private val listView: MailListView) : ListCell<MailMessage>() {

	init {
		// The binding keeps the cell 16 pixels narrower than the list, so it follows resizes.
		prefWidthProperty().bind(listView.listViewMails.widthProperty().subtract(16))
		maxWidth = Double.NEGATIVE_INFINITY
	}

	var styleCssBuilder: StyleBuilder? = null

	/**
	 * Created on the first non-empty update and reused afterwards, since JavaFX recycles cells for
	 * different messages.
	 */
	var panePair: Pair<MailListViewItem, Pane>? = null

	override fun updateItem(message: MailMessage?, empty: Boolean) {
		super.updateItem(message, empty)
		if (empty || message == null) {
			text = ""
			graphic = null
		} else {
			if (panePair == null) {
				panePair = MailListViewItemFactory.createItem(listView.programSettings, false)
			}
			panePair!!.first.mailListView = listView


			val labelsForMessage = MailManager.getMailStorage().labelMessages.getMessageLabels(message)

			panePair!!.first.setData(message, labelsForMessage, listView.programSettings, MailThread(), message.fkMailAccount, listView.comboLabel.selectionModel.selectedItem, listView)
			graphic = panePair!!.second

			// Set the background color
			if (PropertyUtils.getBooleanPropertyOrDefault("emailsepbgcols", false)) {
				// Read/unread
				var todayYesterdayColor = true
				// With the only-unread preference on, already seen messages get none of the date
				// classes.
				if (message.seen && PropertyUtils.getBooleanPropertyOrDefault("emailcolbgonlyunread", false)) {
					todayYesterdayColor = false
				}

				listView.programSettings?.database?.let { database ->
					message.internalDate?.let { internalDate ->

						// Today colors
						DialogUtils.toggleStyleClass(todayYesterdayColor && database.isToday(internalDate), "today", this)

						// Yesterday colors
						DialogUtils.toggleStyleClass(todayYesterdayColor && database.isYesterday(internalDate), "yesterday", this)

						// Two days ago
						val twoDaysAgo = (todayYesterdayColor && kotlin.run{
							// Moves the calendar from getCalendar back two days and records its
							// day, month and year; for example, day 3 becomes day 1 of the same
							// month. The same calendar is then set to the message date and
							// compared field by field.
							database.getCalendar().run {
								this.add(Calendar.DAY_OF_MONTH, -2)
								val dayTwoDaysAgo = this[Calendar.DAY_OF_MONTH]
								val monthTwoDaysAgo = this[Calendar.MONTH]
								val yearTwoDaysAgo = this[Calendar.YEAR]
								this.time = internalDate
								this[Calendar.DAY_OF_MONTH] == dayTwoDaysAgo && this[Calendar.MONTH] == monthTwoDaysAgo && this[Calendar.YEAR] == yearTwoDaysAgo
							}
						})
						DialogUtils.toggleStyleClass(twoDaysAgo, "twodaysago", this)
					}
				}

				// Builds a fresh StyleBuilder on each update and applies the three age color
				// variables to this cell.
				styleCssBuilder = StyleBuilder(this)
						.addStyle(ColorStyle("maillistview-cell-background-today", PropertyUtils.colorPreference("emailcolbgtoday", -1)))
						.addStyle(ColorStyle("maillistview-cell-background-yesterday", PropertyUtils.colorPreference("emailcolbgyesterday", -1)))
						.addStyle(ColorStyle("maillistview-cell-background-twodaysago", PropertyUtils.colorPreference("emailcolbgtwodaysago", -1)))
						.applyStyles()
			}

			if (MailManager.getMailStorage().hasColoredAccounts) {
				// Reuses the age-color builder when present, so the border styles are added
				// alongside the color variables.
				if (styleCssBuilder == null) {
					styleCssBuilder = StyleBuilder(this)
				}
				// The extra right padding is set whenever any account is colored, even if this
				// message's account has no color.
				padding = Insets(3.3, 7.6, 3.3, 3.3)
				val account = MailManager.getMailStorage().accountStore.getByPk(message.fkMailAccount)
				if (account != null && styleCssBuilder != null) {
					if (account.color != null) {
						styleCssBuilder!!.addStyle(ColorStyle("-fx-border-width", "0 0 0 5"))
						styleCssBuilder!!.addStyle(ColorStyle("-fx-border-color", "#" + DialogUtils.colorToHex(account.color!!)))
						styleCssBuilder!!.applyStyles()
					}
				}
			}

		}
	}
}
