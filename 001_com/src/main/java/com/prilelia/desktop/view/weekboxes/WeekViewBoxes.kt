package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.SwipeDetector
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.TaskFilter
import com.prilelia.desktop.network.NewEventData
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.EditingEventWrapper
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.foundation.SwipeListener
import com.prilelia.desktop.view.CalendarView.Direction
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.dragscroll.DragEdgeScroller
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDayHeader

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.fxml.FXML
import javafx.geometry.HPos
import javafx.geometry.Orientation
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.RowConstraints
import javafx.scene.layout.VBox

import kotlin.math.min

/**
 * Week view that shows seven day cells, in one column or two, and fills each cell with that day's
 * events from calendarData. The cell arrangement is rebuilt only when one of the four layout
 * settings changes.
 */
open class WeekViewBoxes(programSettings: LayoutContext, startDate: ObjectProperty<java.util.Date>,
                    val embeddedMode: Boolean = false,
                    val supportDragSwipe: Boolean = true): DefaultCalendarView(programSettings.bundle, programSettings.database) {
    var programSettings = programSettings

    @Suppress("MemberVisibilityCanBePrivate")
    @FXML
    lateinit var anchorPane: Pane


    /**
     * Registry of the cells built by the last rebuildLayout, filled by createSingleDayView.
     * reloadData and getVisibleDays walk this list, so every cell must be created through
     * createSingleDayView.
     */
    val singleDayViews = mutableListOf<SingleDayWithCoordinates>()

    // Held strongly so that the weak listeners stay registered as long as this view exists
    private val startDateListener = ChangeListener<Date> { observableValue, oldValue, newValue -> onStartDateChanged(observableValue, oldValue, newValue) }
    private val calendarDataListener = ListChangeListener<EditingEventWrapper> { c -> onCalendarDataChanged(c) }

    private var currentDayTwoColTop = false
    private var currentDay = false

    private var twoColumns = true

    private var backgroundBoxes = false

    private val reloadCallback = Redrawable { reloadData() }

    /**
     * Clears the cell registry together with the nodes so that stale cells from the previous
     * arrangement are never reloaded.
     */
    private fun rebuildLayout() {
        anchorPane.children.clear()
        singleDayViews.clear()

        if (twoColumns) {
            if (currentDayTwoColTop) {
                val gridPane = GridPane()
                val column1 = ColumnConstraints()
                column1.percentWidth = 50.0
                val column2 = ColumnConstraints()
                column2.percentWidth = 50.0
                gridPane.columnConstraints.addAll(column1, column2)
                val row1 = RowConstraints()
                val row2 = RowConstraints()
                val row3 = RowConstraints()
                val row4 = RowConstraints()
                // Embedded rows get a fixed minimum height instead of a share of the available
                // height.
                if (!embeddedMode) {
                    row1.percentHeight = 25.0
                    row2.percentHeight = 25.0
                    row3.percentHeight = 25.0
                    row4.percentHeight = 25.0
                }
                else {
                    row1.minHeight = 200.0
                    row2.minHeight = 200.0
                    row3.minHeight = 200.0
                    row4.minHeight = 200.0
                }
                gridPane.rowConstraints.addAll(row1, row2, row3, row4)

                // The first day spans both columns in row 0, and rows 1 to 3 hold the remaining
                // six days, giving seven cells.
                gridPane.add(createSingleDayView(0, 0), 0, 0, 2, 1)

                for (i in 1 until 4) {
                    for (j in 0 until 2) {
                        gridPane.add(createSingleDayView(j, i), j, i, 1, 1)
                    }
                }

                if (embeddedMode) {
                    children.setAll(gridPane)
                    AnchorPane.setLeftAnchor(gridPane, 0.0)
                    AnchorPane.setRightAnchor(gridPane, 0.0)
                    AnchorPane.setTopAnchor(gridPane, 0.0)
                    AnchorPane.setBottomAnchor(gridPane, 0.0)

                    anchorPane = gridPane
                }
                else {
                    addNodeToPane(anchorPane, gridPane)
                }
            }
            else if (embeddedMode) {
                val gridPane = GridPane()
                val column1 = ColumnConstraints()
                column1.percentWidth = 50.0
                // The same constraints object is used for both columns, so each takes 50% of the
                // width.
                gridPane.columnConstraints.setAll(column1, column1)

                for (i in 0 until 3) {
                    val singleDayView1 = createSingleDayView(0, i)
                    gridPane.children.add(singleDayView1)
                    GridPane.setConstraints(singleDayView1, 0, i, 1, 1, HPos.LEFT, VPos.TOP, Priority.ALWAYS, Priority.ALWAYS)
                    // The grid has only three rows, so the last right-hand slot stacks two days
                    // (1,2) and (1,3) in a VBox. That gives 3 + 4 = 7 cells.
                    if (i == 2) {
                        val vBox = VBox()
                        gridPane.children.add(vBox)
                        GridPane.setConstraints(vBox, 1, 2, 1, 1, HPos.LEFT, VPos.TOP, Priority.ALWAYS, Priority.ALWAYS)
                        vBox.children.add(createSingleDayView(1, 2))
                        vBox.children.add(createSingleDayView(1, 3))
                    }
                    else {
                        val singleDayView = createSingleDayView(1, i)
                        gridPane.children.add(singleDayView)
                        GridPane.setConstraints(singleDayView, 1, i, 1, 1, HPos.LEFT, VPos.TOP, Priority.ALWAYS, Priority.ALWAYS)
                    }
                }

                children.setAll(gridPane)
                AnchorPane.setLeftAnchor(gridPane, 0.0)
                AnchorPane.setRightAnchor(gridPane, 0.0)
                AnchorPane.setTopAnchor(gridPane, 0.0)
                AnchorPane.setBottomAnchor(gridPane, 0.0)

                anchorPane = gridPane

            }
            else {
                val horizontalLayout = EqualSizesLayout(Orientation.HORIZONTAL)

                val left: Pane = if (embeddedMode) VBox() else EqualSizesLayout(Orientation.VERTICAL)
                val right: Pane = if (embeddedMode) VBox() else EqualSizesLayout(Orientation.VERTICAL)
                left.minHeight = 0.0
                right.minHeight = 0.0

                horizontalLayout.children.addAll(left, right)
                for (i in 0 until 3) {
                    left.children.add(createSingleDayView(0, i))
                    // Same split as the embedded grid: the left column holds three days and the
                    // right column four, the last two sharing one slot.
                    if (i == 2) {
                        val subLayout = EqualSizesLayout(Orientation.VERTICAL)
                        subLayout.minHeight = 0.0
                        right.children.add(subLayout)
                        subLayout.children.add(createSingleDayView(1, i))
                        subLayout.children.add(createSingleDayView(1, i + 1))
                    } else {
                        val singleDayView = createSingleDayView(1, i)
                        right.children.add(singleDayView)
                    }
                }

                addNodeToPane(anchorPane, horizontalLayout)
            }
        }
        else {

            val layout = EqualSizesLayout(Orientation.VERTICAL)
            for (i in 0 until 7) {
                layout.children.add(createSingleDayView(0, i))
            }
            addNodeToPane(anchorPane, layout)
        }
    }




    /**
     * Every cell gets its own style and title format, and is registered with its grid position so
     * getDateForCell can map it back to a date.
     */
    private fun createSingleDayView(column: Int, row: Int): MonthViewsSubViewSingleDay {
        val style = WeekViewBoxesStyle(this)
        val format = WeekTitleFormat(column, row)
        val singleDayView = MonthViewsSubViewSingleDay(programSettings, this, MonthViewsSubViewSingleDayHeader(programSettings, style, format,
                if (currentDayTwoColTop && column == 0 && row == 0) 1f else 2f),
                style,
                !embeddedMode, { onDayDoubleClicked(it) }
        )
        singleDayView.setSelectedDayProperty(programSettings.actions.selectedDateProperty())
        // The class is applied only when a cell is created, which is why reloadData tracks
        // "weekbgbox" and rebuilds when it changes.
        if (PropertyUtils.getBooleanPropertyOrDefault("weekbgbox", false)) {
            singleDayView.styleClass.add("weekview-boxes-transparent")
        }
        singleDayViews += SingleDayWithCoordinates(column, row, singleDayView)
        return singleDayView
    }

    override fun reloadData(vararg updates: TaskFilter?) {
        // The field defaults match the property defaults, so the first call from init only
        // rebuilds if stored settings differ.
        if (PropertyUtils.getBooleanPropertyOrDefault("weekcurrentdaytwocoltop", false) != currentDayTwoColTop ||
            PropertyUtils.getBooleanPropertyOrDefault("weekcurrentday", false) != currentDay ||
            PropertyUtils.getBooleanPropertyOrDefault("weektwocols", true) != twoColumns ||
            PropertyUtils.getBooleanPropertyOrDefault("weekbgbox", false) != backgroundBoxes) {

            currentDayTwoColTop = PropertyUtils.getBooleanPropertyOrDefault("weekcurrentdaytwocoltop", false)
            currentDay = PropertyUtils.getBooleanPropertyOrDefault("weekcurrentday", false)
            twoColumns = PropertyUtils.getBooleanPropertyOrDefault("weektwocols", true)
            backgroundBoxes = PropertyUtils.getBooleanPropertyOrDefault("weekbgbox", false)

            rebuildLayout()
        }

        // The location is appended inline only when it is not shown on a separate line.
        val includeLocation = PropertyUtils.getBooleanPropertyOrDefault("weekappendlocation",
                false) &&
                !PropertyUtils.getBooleanPropertyOrDefault("weekappendlocationsepline", false)
        singleDayViews.forEach { singleDayView ->
            val dayDate = getDateForCell(singleDayView.positionX, singleDayView.positionY)
            // Each cell loads on its own thread. Results can arrive in any order and after
            // startDate has moved on, which is why the loader rechecks the cell's date.
            Thread {
                loadDayEventsAndTasks(dayDate, singleDayView, includeLocation)
            }.start()
        }
    }



    // Maps a cell position (column x, row y) of the current layout to the day shown in it
    private fun getDateForCell(x: Int, y: Int): Date {
        // With "weekcurrentday" the week starts on the DAY_OF_WEEK of calendarData's calendar.
        // Otherwise it starts on Monday.
        val weekStart = if (currentDay) calendarData.getCalendar().get(Calendar.DAY_OF_WEEK) else Calendar.MONDAY

        if (twoColumns) {
            if (currentDayTwoColTop) {
                return if (x == 0 && y == 0) {
                    calendarData.getWeekStartFor(startDate.value, weekStart)
                } else if (PropertyUtils.getBooleanPropertyOrDefault("weekrotate", true)) {
                    // Rotated: the left column rows 1..3 give offsets 1,2,3 and the right column
                    // gives 4,5,6.
                    programSettings.database.addDays(3 * x + y, calendarData.getWeekStartFor(startDate.value, weekStart))
                } else {
                    // Row-wise: (0,1)=1, (1,1)=2, (0,2)=3, (1,2)=4, (0,3)=5, (1,3)=6.
                    programSettings.database.addDays(x + 2 * (y - 1) + 1, calendarData.getWeekStartFor(startDate.value, weekStart))
                }
            } else {
                return if (PropertyUtils.getBooleanPropertyOrDefault("weekrotate", true)) {
                    // Rotated: the left column (x=0, y=0..2) gives offsets 0..2 and the right
                    // column (x=1, y=0..3) gives 3..6.
                    programSettings.database.addDays(3 * x + y, calendarData.getWeekStartFor(startDate.value, weekStart))
                } else {
                    // Row-wise: (0,0)=0, (1,0)=1, (0,1)=2 ... (1,2)=5. The stacked cell (1,3)
                    // would give 7, so it is capped to 6.
                    programSettings.database.addDays(min(x + 2 * y, 6), calendarData.getWeekStartFor(startDate.value, weekStart))
                }
            }
        }
        else {
            // With one column, the row index is the day offset, 0..6.
            return programSettings.database.addDays(y, calendarData.getWeekStartFor(startDate.value, weekStart))
        }

    }

    override fun getXMLFilename() = "/com/prilelia/desktop/controller/anchorpane.fxml"

    override fun prevNextDay(date: ObjectProperty<java.util.Date>, direction: Direction) {
        // Paging always moves a whole week, whatever the layout.
        date.value = calendarData.addDays(if (direction == Direction.NEXT) 7 else -7, date.value)
    }

    override fun modifyStartDateOfNewEvent(eventCreationParameters: NewEventData) {
        val selectedDays = singleDayViews
                .filter { it.monthViewsSubViewSingleDay.styleClass.contains("selected") }
        val startDate = selectedDays
                .map { weekday -> weekday.monthViewsSubViewSingleDay.startDate }.firstOrNull()
        // The first selected cell wins. With no selection the parameters stay unchanged. Otherwise
        // the event becomes all-day, spanning that single day.
        if (startDate != null) {
            eventCreationParameters.setStartDate(startDate)
            eventCreationParameters.setEndDate(calendarData.addDays(1, eventCreationParameters.startDate))
            eventCreationParameters.allDay = true
        }
    }

    override fun getVisibleDays() = singleDayViews.mapNotNull { getDateForCell(it.positionX, it.positionY) }


    class SingleDayWithCoordinates(val positionX: Int, val positionY: Int, val monthViewsSubViewSingleDay: MonthViewsSubViewSingleDay)

    companion object {

        private fun addNodeToPane(pane: Pane, nodeToAdd: Node) {
            if (pane is AnchorPane) {
                Utils.addAnchored(pane, nodeToAdd)
            }
            else {
                pane.children.add(nodeToAdd)
            }
        }

        /**
         * Any change of startDate or of the editing events triggers a full reload of all cells.
         */
        private fun WeekViewBoxes.onStartDateChanged(observableValue: ObservableValue<out Date>, oldValue: Date?, newValue: Date?) = reloadData()

        private fun WeekViewBoxes.onCalendarDataChanged(c: ListChangeListener.Change<out EditingEventWrapper>) = reloadData()

        /**
         * A swipe in the next direction calls showToday, and a swipe in the previous direction
         * calls refreshCalendars.
         */
        private fun WeekViewBoxes.onSwipeNext() = programSettings.actions.showToday()

        private fun WeekViewBoxes.onSwipePrevious() = programSettings.actions.refreshCalendars()

        private fun WeekViewBoxes.onReloadRequested() = reloadData()

        private fun WeekViewBoxes.onDayDoubleClicked(date: Date) {
            // Setting values: 1 month view, 2 agenda, 3 print, 4 nothing, 5 new event starting on
            // that date. Any other value, including the default 0, opens the day view.
            when (PropertyUtils.getIntegerProperty("weekopendoubleclickview", 0)) {
                5 -> {
                    val actions = programSettings.actions
                    val eventData = NewEventData()
                    eventData.startDate = date
                    actions.createEvent(null, eventData)
                }
                1 -> programSettings.actions.switchView(date, CalendarActionsManager.ViewType.MONTH)
                2 -> programSettings.actions.switchView(date, CalendarActionsManager.ViewType.AGENDA)
                3 -> programSettings.actions.printView()
                4 -> {}
                else -> programSettings.actions.switchView(date, CalendarActionsManager.ViewType.DAY)
            }
        }

        private fun WeekViewBoxes.setEventsForDay(singleDayView: SingleDayWithCoordinates, date: Date, eventsAndTasks: List<CalendarItem>?, includeLocation: Boolean) {
            // Checked again on the FX thread because runLater delays the update. A cell whose date
            // changed meanwhile keeps the newer data.
            if (date == getDateForCell(singleDayView.positionX, singleDayView.positionY)) {
                singleDayView.monthViewsSubViewSingleDay.setEvents(date, eventsAndTasks, null, null, includeLocation)
            }
        }

        private fun WeekViewBoxes.loadDayEventsAndTasks(date: Date, singleDayView: SingleDayWithCoordinates, includeLocation: Boolean) {
            val taskView = PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayweek", true)

            var eventsAndTasks: MutableList<CalendarItem> = if (taskView)
                calendarData.getAllEventsForDay(date, true, false, PropertyUtils.getBooleanPropertyOrDefault("tasksweekwithoutduedate", false))
            else
                ArrayList<CalendarItem>(calendarData.getEventsForDay(date))

            // Each expensive step is skipped once the cell no longer shows this date, which drops
            // results from superseded reloads early.
            if (date == getDateForCell(singleDayView.positionX, singleDayView.positionY)) {
                // The copy keeps the list mutable for mergeEventsForDate.
                eventsAndTasks = ArrayList<CalendarItem>(CalendarDataManager.excludeTypedEvents(eventsAndTasks, PropertyUtils.getIntegerSetProperty("weekfiltercalendars", "")))

                if (date == getDateForCell(singleDayView.positionX, singleDayView.positionY)) {
                    calendarData.downloadManager.mergeEventsForDate(eventsAndTasks, date)

                    if (date == getDateForCell(singleDayView.positionX, singleDayView.positionY)) {
                        Platform.runLater { setEventsForDay(singleDayView,date, eventsAndTasks, includeLocation) }
                    }
                }
            }
        }
    }


    init {
        // Must be set before rebuildLayout and reloadData, since getDateForCell reads
        // startDate.value.
        this.startDate = startDate
        styleClass += "weekview-boxes"

        rebuildLayout()

        reloadData()
        if (supportDragSwipe) {
            SwipeDetector(this, SwipeListener { onSwipeNext() }, SwipeListener { onSwipePrevious() })
            setOnDragOver(DragEdgeScroller(this, WeekPreviousAction(startDate, this), WeekNextAction(startDate, this)))
        }

        startDate.addListener(WeakChangeListener(startDateListener))
        // Registered weakly through the strongly held listener fields, so these sources do not
        // keep this view alive.
        calendarData.downloadManager.editingEvents.addListener(WeakListChangeListener(calendarDataListener))

        // Changing any of these properties triggers reloadData. Layout keys among them also cause
        // a rebuild there.
        PropertyUtils.registerRedrawableForKeys(reloadCallback, "tasksdisplayweek", "tasksweekwithoutduedate",
                "weekfont", "weekrotate", "weekweeknr", "weekdayyear", "weekbackgroundalldayeventsswitch",
                "weekbackgroundtimedeventsswitch", "weekhours", "weekwraplines", "weekcurrentdaytwocoltop",
                "weekcurrentday", "weekappendlocation", "weekswcalcoltxt", "weekswcalcoltxtallday",
                "weekcoltext", "weekshowdescription", "dateformat", "maintenanceforcetimeformat", "weekfiltercalendars",
                "taskssortcalendarviews", "weekdescfont", "weekdesccol", "weektwocols", "weekalldaybelowtimed",
                "weekappendlocationsepline", "weeklocfont", "weekloccol", "weekbgbox", "weeksdivlines", "weekcolalldaydivcolor",
                "weekcolalldaydivcolor", "tasksrecfuture")
    }


}
