/*
 * Keeps a date a fixed number of days after a source date, in both directions: a change of the
 * source recomputes this value through the listener, and set writes the date moved back by days
 * into the source, which then updates this value. With days = 2, a source of the 1st gives the
 * 3rd, and setting the 10th stores the 8th in the source.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.CalendarDataManager
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.WeakChangeListener

/**
 * A date property that is always a number of days after a source date property; setting it moves the source date.
 */
class DateOffsetProperty(private val source: ObjectProperty<Date>, private val days: Int,
                         private val database: CalendarDataManager) : SimpleObjectProperty<Date>(shift(source.get(), days, database)) {

    /**
     * Kept in a field because the source only gets a weak wrapper; without this reference the
     * listener could be collected and updates would stop.
     */
    private val sourceListener = ChangeListener<Date> { _, _, newValue -> follow(newValue) }

    init {
        source.addListener(WeakChangeListener(sourceListener))
    }

    private fun follow(sourceDate: Date?) {
        super.set(shift(sourceDate, days, database))
    }

    override fun set(newValue: Date?) {
        source.set(shift(newValue, -days, database))
    }

    private companion object {
        fun shift(date: Date?, days: Int, database: CalendarDataManager): Date? =
            if (date == null) null else database.addDays(days, date)
    }
}
