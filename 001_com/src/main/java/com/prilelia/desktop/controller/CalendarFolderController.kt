/*
 * Builds, in code, a form for editing a calendar folder: a color picker, a name field, a
 * short-name field for the calendar selection bar and a save button. The picked color is held as
 * an int in the private color field, while the text fields are read only when saving. Saving
 * writes the name, short name and color into the same CalendarFolder passed to the constructor. It
 * then hands that folder to database.addFolder and hides the window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.CalendarFolder
import com.prilelia.desktop.view.custom.BasePaneRows
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class CalendarFolderController(programSettings: LayoutContext, calendarFolder: CalendarFolder) : BasePaneRows(programSettings.bundle), Initializable {
	companion object {
		/**
		 * Converts the picked JavaFX color to the int form that CalendarFolder stores; the folder
		 * keeps its old color until saveFolder runs.
		 */
		private fun applyColor(controller: CalendarFolderController, color: Color) {
			controller.color = DialogUtils.colorToInt(color)
		}

		private fun saveFolder(controller: CalendarFolderController,
							   calendarFolder: CalendarFolder,
							   programSettings: LayoutContext,
							   buttonOk: Button,
							   textFieldName: TextField,
							   textFieldCalBar: TextField,
							   event: ActionEvent) {
			calendarFolder.apply {
				name = textFieldName.text
				calbarName = textFieldCalBar.text
				color = controller.color
			}
			programSettings.database.addFolder(calendarFolder)
			val window = buttonOk.scene.window
			window.hide()
		}
	}

	/**
	 * The folder's color.
	 */
	private var color = calendarFolder.color

	override fun getXMLFilename(): String {
		return "/com/prilelia/desktop/controller/vboxwithoutscrollpane.fxml"
	}

	override fun initialize(location: URL, resources: ResourceBundle) {
	}

	/**
	 * Runs after the color property initializer, so the folder's stored color has already been
	 * copied when the picker is built from it through DialogUtils.toColor.
	 */
	init {
		val colorPicker = Utils.colorPickerWithColor(programSettings.bundle.getString("color"), DialogUtils.toColor(calendarFolder.color)) { applyColor(this, it) }
		paneRows.addNodeAt(colorPicker, null, 0)

		// Folder name
		paneRows.addLabel(programSettings.bundle.getString("name"))

		val textFieldName = TextField()
		textFieldName.text = calendarFolder.name
		paneRows.addNodeAt(textFieldName, null, 0)

		val textFieldCalBar = TextField()
		textFieldCalBar.text = calendarFolder.calbarName
		paneRows.addLabel(programSettings.bundle.getString("shortnameforcalendarselectionbar"))
		paneRows.addNodeAt(textFieldCalBar, null, 0)

		val buttonOk = Button(programSettings.bundle.getString("save"))
		buttonOk.onAction = EventHandler { saveFolder(this, calendarFolder, programSettings, buttonOk, textFieldName, textFieldCalBar, it) }
		// Adds 25 pixels of space above the save button only.
		VBox.setMargin(buttonOk, Insets(25.0, 0.0, 0.0, 0.0))
		paneRows.addNodeAt(buttonOk, null, 0)
	}
}
