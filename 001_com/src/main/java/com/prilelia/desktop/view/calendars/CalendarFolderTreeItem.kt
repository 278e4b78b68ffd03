/*
 * Shows a calendar folder as a checkbox tree item that mirrors the folder's selected flag.
 * Toggling the checkbox writes the new state to the folder and to every calendar listed in it,
 * then saves the calendars and the folder through the database.
 */
package com.prilelia.desktop.view.calendars

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.CalendarFolder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.control.CheckBoxTreeItem

class CalendarFolderTreeItem(@JvmField val calendarFolder: CalendarFolder, private val programSettings: LayoutContext) : CheckBoxTreeItem<String>(calendarFolder.getName()) {
    init {
        isSelected = calendarFolder.isSelected
        selectedProperty().addListener { _, _, newValue ->
            if (newValue != calendarFolder.isSelected) {
                calendarFolder.isSelected = newValue
                // All calendars are looked up by key before any of them is updated.
                val calendars = ArrayList<Calendar>()
                for (pk in calendarFolder.getCalendarPksSet()) {
                    calendars += programSettings.database.getCalendarByPk(pk)
                }
                for (calendar in calendars) {
                    calendar.isSelected = newValue
                    programSettings.database.updateCalendar(calendar)
                }
                // The folder is saved last, after all of its calendars carry the new flag.
                programSettings.database.addFolder(calendarFolder)
            }
        }
    }
}
