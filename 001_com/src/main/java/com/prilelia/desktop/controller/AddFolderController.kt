/*
 * Drives a dialog that either renames an existing mail folder or composes a new folder name and
 * passes it, with mailAccount, to MailManager.queueAccountMessage. Callers set programSettings
 * first, then parentLabel or editedLabel, because both setters read the bundle and change the
 * injected controls. Setting editedLabel switches onAddFolder to the rename path. Either path ends
 * by hiding the window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox

class AddFolderController : ProgramSettingsAware2, Initializable {
	@FXML
	lateinit var tfName: TextField

	@FXML
	lateinit var buttonAddFolder: Button

	@FXML
	lateinit var vBoxEntries: VBox

	/**
	 * Each non-null assignment inserts another caption at the top of vBoxEntries, so setting it
	 * twice leaves two captions.
	 */
	var parentLabel: MailLabel? = null
		set(parentLabel) {
			field = parentLabel
			parentLabel?.let {
				vBoxEntries.children.add(0, Label(ContactTextUtils.formatMessage(programSettings.bundle.getString("newfolderbelow"), it.name)))
			}
		}

	lateinit var mailAccount: MailAccount
	/**
	 * Expects a non-null label, because the setter dereferences it with !! to fill the name field
	 * and relabel the button.
	 */
	var editedLabel: MailLabel? = null
		set(value) {
			field = value
			tfName.text = value!!.name
			buttonAddFolder.text = programSettings.bundle.getString("savefolder")
			field?.let {
				vBoxEntries.children.add(Label("${programSettings.bundle.getString("foldertype")} ${it.attributes}"))
			}
		}

	private val settingsHolder = ProgramSettingsHolder()
	val programSettings: LayoutContext
		get() = settingsHolder.programSettings

	override fun setProgramSettings(programSettings: LayoutContext) {
		settingsHolder.programSettings = programSettings
	}

	override fun initialize(location: URL?, resources: ResourceBundle?) {
	}

	fun onCancel() {
		hideWindow()
	}

	private fun hideWindow() {
		tfName.scene.window.hide()
	}

	fun onAddFolder() {
		if (editedLabel != null) {
			MailManager.renameFolder(editedLabel!!, tfName.text)
		} else {
			// With a parent named "INBOX", separator "." and typed text "Work", the name becomes
			// "INBOX.Work"; without a parent it is just "Work".
			val nameToSet = parentLabel?.let {
				"${it.name}${it.pathSeparator}${tfName.text}"
			} ?: tfName.text
			// Only queueing failures are caught here and shown as a dialog, and the window still
			// closes after the error is shown.
			try {
				MailManager.queueAccountMessage(nameToSet, mailAccount)
			} catch (e: Exception) {
				DialogUtils.showError("Mail Add Folder", e)
			}
		}

		hideWindow()
	}
}
