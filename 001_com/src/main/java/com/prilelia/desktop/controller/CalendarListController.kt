/*
 * Shows the database calendars that VisibleCalendarFilter accepts, draws them with
 * CalendarListCellFactory, and hides its window when closed.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.collections.transformation.FilteredList
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListView

class CalendarListController : ProgramSettingsAware2, Initializable {
	@FXML
	lateinit var listViewCalendars: ListView<Calendar>

	private val settingsHolder = ProgramSettingsHolder()
	val programSettings: LayoutContext
		get() = settingsHolder.programSettings

	override fun setProgramSettings(programSettings: LayoutContext) {
		// The FilteredList is a live view over database.calendars, so calendars that are added or
		// removed appear here without a reload. listViewCalendars must already be injected when
		// this is called.
		listViewCalendars.items = FilteredList(programSettings.database.calendars, VisibleCalendarFilter(programSettings))
		listViewCalendars.cellFactory = CalendarListCellFactory()
	}

	override fun initialize(location: URL?, resources: ResourceBundle?) {
	}

	fun onClose(actionEvent: ActionEvent) {
		listViewCalendars.scene.window.hide();

	}
}
