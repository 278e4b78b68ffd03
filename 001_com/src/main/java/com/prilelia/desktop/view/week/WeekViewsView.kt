/*
 * Shows a horizontal strip of day views as a pageable week on top of PagingViewsView. The first
 * view acts as the master: each later view binds its header divider and vertical scroll value to
 * it both ways. Because of this, the getters here read only view 0. getStartDateForRow gives each
 * row its date and can skip weekends. Mouse drags on the timed area pan across views and
 * vertically. deferredActions queues work until views are rebuilt and is handed to every created
 * day view.
 */
package com.prilelia.desktop.view.week

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CallbackCounter
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.PagingViewsView
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.day.DayView
import com.prilelia.desktop.view.day.EmbeddedDayView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Calendar
import java.util.Date
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.ReadOnlyDoubleProperty
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler
import javafx.geometry.Orientation
import javafx.scene.control.ScrollPane
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Region
import kotlin.math.max
import kotlin.math.min

open class WeekViewsView constructor(b1: CalendarDataManager, viewCount: Int, startDate: ObjectProperty<Date>, resourceBundle: ResourceBundle,
                                     private val modularLayout: LayoutContext) : PagingViewsView<DayView>(b1, viewCount, 8, resourceBundle) {

    @JvmField val startDateProperty: ObjectProperty<Date>

    @JvmField var dragOffset = -1.0

    // Stash of actions to be deferred until after all the pending recreations are completed
    private val deferredActions = CallbackCounter()

    init {
        // Views are populated first because the binding loop below indexes views[0] and the later
        // views.
        populateViews(viewCount, additionalViewsPerSide)

        startDateProperty = startDate
        this.startDate = startDate

        super.listenToStartDate(startDate)

        isPannable = true

        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        // Synchronize the scrolling position of the first view with all the others on the
        // right
        val view0 = views[0]!!
        // No view shows a vertical scroll bar, so vertical scrolling happens through the shared
        // binding or through drag panning.
        view0.scrollPaneTimedEvents.vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        for (i in 1 until views.size) {
            val viewI = views[i]!!

            // The header part of the view needs to be synchronized
            viewI.headerSplitPane.dividers[0].positionProperty().bindBidirectional(view0.headerSplitPane.dividers[0].positionProperty())

            // Binding each vvalue to view 0 keeps every column at the same time-of-day offset when
            // any one of them is scrolled.
            viewI.scrollPaneTimedEvents.vvalueProperty().bindBidirectional(view0.scrollPaneTimedEvents.vvalueProperty())
            viewI.scrollPaneTimedEvents.vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER

            // set up the drag scrolling handlers
            this.configureDayView(viewI)
        }

    }

    /**
     * Adds primary-button drag panning to a day view's timed scroll pane. lastLoc holds the
     * previous scene position, and -1 means no primary press is active. Each drag scrolls this
     * strip horizontally and the day pane vertically by the difference, so going from sceneX 300
     * to 280 scrolls by 20. Panning is skipped while recentering or while the scroll is blocked,
     * but the position is still updated, so the next delta does not jump.
     */
    protected fun configureDayView(dayView: DayView) {
        // Installed later on the FX thread
        Platform.runLater {
            // Apply a scrolling handling that can work concurrently to the drag handling
            val lastLoc = doubleArrayOf(-1.0, -1.0)
            DialogUtils.prepareRegion(dayView)
            dayView.scrollPaneTimedEvents.onMousePressed = EventHandler { ev: MouseEvent ->
                DialogUtils.startDrag(dayView.scrollPaneTimedEvents, ev)

                if (ev.button == javafx.scene.input.MouseButton.PRIMARY) {
                    lastLoc[0] = ev.sceneX
                    lastLoc[1] = ev.sceneY
                }
            }
            dayView.scrollPaneTimedEvents.onMouseReleased = EventHandler { ev: MouseEvent? ->
                DialogUtils.endDrag(dayView.scrollPaneTimedEvents)
                lastLoc[0] = -1.0
                lastLoc[1] = -1.0

                // When the drag ends, check whether more views need to be added
                checkHvalueChanges(additionalViewsPerSide, hvalue)
            }
            // The drag handler goes on the scroll pane's first child. If the pane has no children
            // yet when this runs, no drag panning is installed.
            val children = dayView.scrollPaneTimedEvents.childrenUnmodifiable
            if (children.size > 0) {
                children[0].onMouseDragged = EventHandler { ev: MouseEvent ->
                    if (lastLoc[0] >= 0 && !recentering && !DialogUtils.isScrollBlocked(dayView.scrollPaneTimedEvents)) {
                        Utils.scrollHorizontally(this, lastLoc[0] - ev.sceneX, hvalue)
                        Utils.scrollVertically(dayView.scrollPaneTimedEvents, lastLoc[1] - ev.sceneY, dayView.scrollPaneTimedEvents.vvalue)
                    }
                    lastLoc[0] = ev.sceneX
                    lastLoc[1] = ev.sceneY
                }
            }
            // The pane's own panning is turned off so only the handlers above move the view.
            dayView.scrollPaneTimedEvents.isPannable = false
            dayView.headerSplitPane.setIgnoreResizes(true)
        }
    }

    /**
     * Returns the position of the divider between the allday event panel and the timed
     * event panel.
     */
    val dividerPosition: DoubleProperty?
        get() {
            // View 0's divider stands for every view because the others are bound to it. The
            // result is null when there are no views.
            @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
            if (views.size > 0) {
                return views[0]!!.headerSplitPane.dividers[0].positionProperty()
            } else {
                return null
            }
        }

    /**
     * Returns the position of the vertical slider in the timed events panel.
     */
    fun getVValuePosition(): DoubleProperty? {
        // As with the divider, view 0's vvalue stands for every view through the bindings. The
        // result is null when there are no views.
        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        if (views.size > 0) {
            return views[0]!!.scrollPaneTimedEvents.vvalueProperty()
        } else {
            return null
        }
    }

    fun getHeaderHeight(): ReadOnlyDoubleProperty? {
        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        if (views.size > 0) {
            return views[0]!!.dayHeaderDate.heightProperty()
        } else {
            return null
        }
    }

    override fun createHBox(layoutCount: Int): ReorderLayout {
        // Each slot is the current width split evenly and truncated; for example, width 1400 over
        // 7 layouts gives 200.
        return WeekViewsLayout(this, (this.width / layoutCount).toInt(), Orientation.HORIZONTAL, additionalViewsPerSide)
    }

    override fun getOrientation(): Orientation {
        return Orientation.HORIZONTAL
    }

    /**
     * Some operations that would not otherwise need to be scheduled needs to be delayed,
     * to after the recreation of all the splitpanes and all that.
     */
    override fun setSimpleStartDate(startDate: Date) {
        // The base update runs first. The allday resize waits on deferredActions and is then
        // posted with runLater, so it runs after that callback on the FX thread.
        super.setSimpleStartDate(startDate)

        deferredActions.calculateRecreateLater {
            Platform.runLater { this.reduceAlldayAreaToFitEvents() }
        }
    }

    /**
     * With weekends skipped, rows are counted in weekdays from startDate, which sits at row
     * additionalViewsPerSide, so that row gets offset 0. Otherwise the base class offsets by plain
     * days.
     */
    override fun getStartDateForRow(startDate: Date, row: Int): Date? {
        if (this.isSkipWeekends) {
            // Count only weekdays when offsetting from the start date
            val cal = calendarData.getCalendar()
            cal.time = startDate
            if (row >= this.additionalViewsPerSide) {
                // If skipping weekends, we need to add the additional views in a different way
                var inAdvance = row - this.additionalViewsPerSide
                // dayOfWeek runs from 0 for Sunday to 6 for Saturday and starts at the day after
                // startDate. Example: startDate is a Friday, one row ahead. Saturday and Sunday
                // pass without counting and Monday counts, so dayOffset is 3.
                var dayOfWeek = ((cal.get(Calendar.DAY_OF_WEEK) - 1) + 1) % 7
                var dayOffset = 0
                while (inAdvance > 0) {
                    val isWeekend = dayOfWeek == 6 || dayOfWeek == 0
                    if (!isWeekend) {
                        --inAdvance
                    }
                    dayOfWeek = (dayOfWeek + 1) % 7
                    ++dayOffset
                }
                return calendarData.addDays(dayOffset, startDate)
            } else {
                var inAdvance = this.additionalViewsPerSide - row
                // Going back, counting starts at the day before startDate. Example: startDate is a
                // Monday, one row behind. Sunday and Saturday pass and Friday counts, so dayOffset
                // is -3.
                var dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1
                if (--dayOfWeek < 0) {
                    dayOfWeek = 6
                }
                var dayOffset = 0
                while (inAdvance > 0) {
                    val isWeekend = dayOfWeek == 6 || dayOfWeek == 0
                    if (!isWeekend) {
                        --inAdvance
                    }
                    --dayOfWeek
                    --dayOffset
                    if (dayOfWeek < 0) {
                        dayOfWeek = 6
                    }
                }
                return calendarData.addDays(dayOffset, startDate)
            }
        } else {
            return super.getStartDateForRow(startDate, row)
        }
    }

    val isSkipWeekends: Boolean
        get() {
            // Weekend skipping needs landdays to be 5 and landscapedayskipweekends to be true. Any
            // other landdays value turns it off even when the flag is set.
            if (PropertyUtils.getIntegerProperty("landdays", 7) == 5 && PropertyUtils.getBooleanPropertyOrDefault("landscapedayskipweekends", false)) {
                return true
            }
            return false
        }

    override fun moveByDays(): Int {
        return 1
    }

    fun scrollPaneHeightProperty(): ObservableValue<out Number?> {
        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        // Reads view 0 directly, so it throws when the views array is empty or its first entry is
        // null.
        return views.get(0)!!.scrollPaneTimedEvents.heightProperty()
    }

    /**
     * Every view's layout and background are bound one way to the same property, so all columns
     * share one hour height and those properties can no longer be set directly.
     */
    fun bindHourHeight(minHeightProperty: DoubleProperty) {
        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        for (dv in views) {
            dv!!.dayViewLayout.hourHeightProperty().bind(minHeightProperty)
            dv.dayViewTimedBackground.hourHeightProperty().bind(minHeightProperty)
        }
    }

    override fun getSingleViewSize(minSize: Double): Double {
        // Set the visual width to that divided by the number of them, but
        // make them bigger if necessary
        var evenWidth = 200.0
        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        if (views.size > 0 && views[0] is DayView) {
            // The header's preferred width is clamped between minSize and 1000. With minSize 150,
            // a preferred width of 120 gives 150 and 1200 gives 1000. Without a first view, the
            // default 200 stays.
            evenWidth = min(1000.0, max(minSize, views[0]!!.dayHeaderDate.getPrefWidth()))
        }
        return evenWidth
    }

    override fun alignStartDate(keyDate: Date): Date?{
        // The start date snaps to a week start only when weekstartmonday is on and landdays is a
        // multiple of 7 or weekends are skipped. weekstartday is passed on plus one. Otherwise
        // keyDate comes back unchanged.
        if (PropertyUtils.getBooleanPropertyOrDefault("weekstartmonday", true) && (PropertyUtils.getIntegerProperty("landdays", 7) % 7 == 0 || this.isSkipWeekends)) {
            return calendarData.getWeekStartFor(keyDate, PropertyUtils.getIntegerProperty("weekstartday", 1) + 1)
        }
        return keyDate
    }

    override fun setSelectedDayProperty(selectedDayProperty: ObjectProperty<Date>?) {
        // No selected day in week view
    }

    /**
     * Resizes the dividers where this has been requested.
     */
    override fun reduceAlldayAreaToFitEvents() {
        if (PropertyUtils.getBooleanPropertyOrDefault("dayresallarea", false)) {
            // Find the largest preferred height of the allday areas of all the panels.
            var allHeight = 0.0
            @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
            for (dv in views) {
                // CSS and layout are applied first so prefHeight reflects the current allday
                // content.
                dv!!.listViewAllday.applyCss()
                dv.listViewAllday.layout()
                allHeight = max(allHeight, dv.listViewAllday.prefHeight(dv.listViewAllday.width))
            }
            // Only view 0's divider moves, since the others are bound to it. It moves only when
            // the content needs less than half the split height: allHeight 40 with height 200
            // gives 50 / 200 = 0.25, while 120 leaves it unchanged.
            if (allHeight > 0) {
                val height = views[0]!!.headerSplitPane.height
                if (allHeight * 2.0 < height) {
                    views[0]!!.headerSplitPane.setDividerPosition(0, (allHeight + 10.0) / height)
                }
            }
        }
    }

    override fun createView(position: Int): DayView {
        val changeCalendarAction = WeekTaskOptions(this)
        val view = EmbeddedDayView(this.resourceBundle, this.hBox, changeCalendarAction, position == 0, this.modularLayout,
                this.deferredActions)
        @Suppress("UNCHECKED_CAST") val views: Array<DayView?> = views as Array<DayView?>
        // Once a first view exists, each new header's preferred width is bound both ways to it, so
        // resizing one header resizes them all.
        if (views.size > 0 && views[0] != null) {
            view.dayHeaderDate.prefWidthProperty().bindBidirectional(views[0]!!.dayHeaderDate.prefWidthProperty())
        }

        // Handlers for resizing the views by dragging the header
        view.dayHeaderDate.onMousePressed = DragResetHandler(this)
        view.dayHeaderDate.onMouseDragged = HeaderResizeHandler(this, view)

        view.setOverlapEvents(PropertyUtils.booleanPreference("landscapedayoverlapevents", false, false))
        return view
    }

    override fun createViewsArray(size: Int): Array<DayView?> {
        return arrayOfNulls<DayView?>(size)
    }

}
