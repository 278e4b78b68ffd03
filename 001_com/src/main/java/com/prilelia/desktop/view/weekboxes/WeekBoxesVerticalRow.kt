/*
 * One week row inside a vertically paging list of weeks. It answers whether a date falls within
 * its seven days. It also measures how far down a given day sits on screen relative to its first
 * day. Changing its start date reloads its data.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.view.CalendarDateView
import com.prilelia.desktop.view.YOffsetProvider
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.beans.property.ObjectProperty

class WeekBoxesVerticalRow(programSettings: LayoutContext, startDate: ObjectProperty<Date>) :
    WeekViewBoxes(programSettings, startDate, true, false), CalendarDateView, YOffsetProvider {

    override fun showsDate(date: Date?): Boolean {
        if (date == null) return false
        // Half-open range [start, start+7 days): a row starting on a Monday includes Sunday but
        // not the next Monday.
        return !date.before(startDate.get()) && date.before(programSettings.database.addDays(7, startDate.get()))
    }

    override fun setStartDate(startDate: ObjectProperty<Date>?) {
        super.setStartDate(startDate)
        // Reloading right after the date changes keeps the content in step with the new week.
        reloadData()
    }

    override fun getXMLFilename() = "/com/prilelia/desktop/controller/stackpaneweekview.fxml"

    override fun getYOffsetOfDate(date: Date): Int {
        if (!showsDate(date)) {
            return 0
        }
        // Days are matched with exact Date equality, so the time part has to match too.
        singleDayViews.find { it.monthViewsSubViewSingleDay.startDate == date }?.let {
            // localToScreen gives null when the node is not on screen, and 0 is then used instead.
            val topY = it.monthViewsSubViewSingleDay.localToScreen(0.0, 0.0)?.y ?: .0
            val firstY = singleDayViews[0].monthViewsSubViewSingleDay.localToScreen(0.0, 0.0)?.y ?: 0.0
            // For example, a day top at 340 and a first day top at 100 give an offset of 240.
            return (topY - firstY).toInt()
        }
        return 0
    }

}
