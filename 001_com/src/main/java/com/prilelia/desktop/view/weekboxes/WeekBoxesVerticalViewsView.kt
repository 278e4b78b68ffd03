/*
 * A vertically scrolling, paging list of WeekBoxesVerticalRow views, where each page step is seven
 * days. It keeps its own startDate, copied from weekViewStartDate. The reorder layout moves
 * startDate by a week whenever rows shift. It gives each moved row the start date for its new
 * position through getStartDateForRow. Startup takes three steps. First it builds the views and
 * sets the date. Next, on the FX thread later, it shifts once and sets the date again. Last, one
 * further runLater step recenters the list.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.PagingViewsView
import com.prilelia.desktop.view.ReorderIndividualSizesLayout
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.Label

class WeekBoxesVerticalViewsView(val programSettings: LayoutContext, count: Int, additionalViewsPerSide: Int, weekViewStartDate: ObjectProperty<Date>) :
    PagingViewsView<WeekBoxesVerticalRow>(programSettings.database, count, additionalViewsPerSide, programSettings.bundle) {

    init {
        // A new property holding only the current value, so later changes to weekViewStartDate do
        // not reach startDate through it.
        startDate = SimpleObjectProperty<Date>(weekViewStartDate.get())

        DialogUtils.fitScrollPane(this)
        populateViews(count, additionalViewsPerSide)
        setStartDate(weekViewStartDate)
        setPannable(true)

        // Runs once the current FX event has finished; the nested runLater recenters one step
        // after that.
        Platform.runLater {
            // Shifting with an empty Label goes through the override below, which also moves
            // startDate forward 7 days before the date is set again.
            hBox.shiftRight(Label())
            setStartDate(weekViewStartDate)
            Platform.runLater{
                recenterAfterDateWasSet(null)
            }
        }
    }

    /**
     * Left empty, so any selected-day property passed in is ignored.
     */
    override fun setSelectedDayProperty(selectedDayProperty: ObjectProperty<Date>?) { }

    override fun createHBox(viewcount: Int): ReorderLayout {
        // The row size is the current height divided by viewcount, truncated: a height of 600 with
        // 4 views gives 150.
        return object : ReorderIndividualSizesLayout((height / viewcount).toInt(), Orientation.VERTICAL, additionalViewsPerSide, this@WeekBoxesVerticalViewsView) {
            override fun shiftRight(node: Node) {
                // startDate changes before super runs, so anything super does already sees the new
                // week.
                startDate.value = calendarData.addDays(7, startDate.get())
                super.shiftRight(node)
            }

            override fun shiftLeft(node: Node) {
                startDate.value = calendarData.addDays(-7, startDate.get())
                super.shiftLeft(node)
            }

            override fun itemHasBeenMovedToPosition(item: Node, pos: Int) {
                (item as WeekBoxesVerticalRow).setStartDate(SimpleObjectProperty(getStartDateForRow(startDate.get(), pos)))
            }
        }

    }

    /**
     * A fixed minimum of 100, whatever the size or direction asked for.
     */
    override fun getMinSize(width: Double, height: Double, horizontal: Boolean) = 100.0

    override fun getOrientation() = Orientation.VERTICAL

    override fun moveByDays() = 7

    override fun isSupportsPartialScrolling() = true

    override fun createViewsArray(count: Int) = arrayOfNulls<WeekBoxesVerticalRow>(count)

    /**
     * Every row starts with its own copy of the current startDate, whatever i is.
     */
    override fun createView(i: Int) = WeekBoxesVerticalRow(programSettings, SimpleObjectProperty(startDate.get()))
}
