/*
 * Supplies a JavaFX ListView cell factory whose call ignores the list it is given and returns a
 * new CalendarSoundListCell for each cell.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Calendar
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class CalendarListCellFactory internal constructor() : Callback<ListView<Calendar>, ListCell<Calendar>> {
    override fun call(param: ListView<Calendar>): ListCell<Calendar> {
        return CalendarSoundListCell()
    }
}
