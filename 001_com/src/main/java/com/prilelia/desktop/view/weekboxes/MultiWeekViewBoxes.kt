/*
 * Shows several consecutive weeks side by side, each as its own WeekViewBoxes. Each week's date
 * comes from the shared multiStartDate plus a whole number of weeks. setProgramSettings needs the
 * FXML anchorPane to be injected first. It builds the weeks, fills the pane with an equal-width
 * horizontal layout, and connects swipes and edge drags to previous and next navigation. Data
 * reloads are passed on to every week in turn.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.DateOffsetProperty
import com.prilelia.desktop.foundation.SwipeDetector
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.TaskFilter
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.dragscroll.DragEdgeScroller
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.Date
import java.util.ResourceBundle
import javafx.beans.property.ObjectProperty
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Orientation
import javafx.scene.layout.AnchorPane

class MultiWeekViewBoxes(multiProgramSettings: LayoutContext, val multiStartDate: ObjectProperty<Date>, val embeddedMode: Boolean = false) :
    DefaultCalendarView(multiProgramSettings.bundle, multiProgramSettings.database), Initializable {

    @FXML
    lateinit var anchorPane: AnchorPane

    /**
     * Filled by setProgramSettings in week order, so index i is i*7 days after multiStartDate.
     */
    val weekViewBoxes = ArrayList<WeekViewBoxes>()

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun setProgramSettings(programSettings: LayoutContext, weeks: Int) {
        // Stored before the loop; the default of 3 only applies until this call.
        this.weeks = weeks

        // Die einzelnen Wochenansichten erzeugen.
        for (offset in 0 until weeks) {
            // For weeks = 3 the offsets are 0, 7 and 14 days, all based on the same
            // multiStartDate.
            weekViewBoxes.add(WeekViewBoxes(programSettings, DateOffsetProperty(multiStartDate, offset * 7, programSettings.database), false, false))
        }

        val equalSizesLayout = EqualSizesLayout(Orientation.HORIZONTAL)
        equalSizesLayout.children.setAll(weekViewBoxes)
        with (anchorPane.children) {
            // setAll replaces whatever the anchor pane held before with the single layout.
            setAll(equalSizesLayout)
        }
        // Anchoring all four edges makes the layout fill the pane, so each week gets an equal
        // share of the width.
        Utils.anchorToEdges(equalSizesLayout)

        // Den Swipe-Detector anlegen.
        SwipeDetector(this, { programSettings.actions.showPrevious() }, { programSettings.actions.showNext() })

        // Drag-Over
        setOnDragOver(DragEdgeScroller(this, MultiWeekPreviousAction(this),  MultiWeekNextAction(this)))
    }

    override fun getXMLFilename() = "/com/prilelia/desktop/controller/anchorpane.fxml"

    var weeks = 3

    override fun reloadData(vararg updates: TaskFilter) {
        // The same filters are spread into each week's own reloadData.
        weekViewBoxes.forEach { it.reloadData(* updates) }
    }

    override fun prevNextDay(date: ObjectProperty<Date>, direction: CalendarView.Direction) {
        // Navigation moves a whole week: NEXT adds 7 days and any other direction subtracts 7.
        date.value = calendarData.addDays(if (direction == CalendarView.Direction.NEXT) 7 else -7, date.get())
    }

}
