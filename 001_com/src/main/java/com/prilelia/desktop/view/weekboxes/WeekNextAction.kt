/*
 * Steps the supplied start date property forward by one week, using the week view's calendar data
 * for the date arithmetic; setting the property notifies its listeners.
 */
package com.prilelia.desktop.view.weekboxes

import java.util.Date
import javafx.beans.property.ObjectProperty

internal class WeekNextAction(private val startDate: ObjectProperty<Date>, private val weekViewBoxes: WeekViewBoxes) : ()->Unit {
    override fun invoke() {
        startDate.set(weekViewBoxes.calendarData.addDays(7, startDate.get()))
    }
}
