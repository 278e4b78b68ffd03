/*
 * Hosts a vertically scrolling week view inside an FXML anchor pane and connects it to the shared
 * start date, the download manager's editing events and a list of persisted setting keys, each of
 * which leads to reloadData. Construction builds a WeekBoxesVerticalViewsView, anchors it and
 * loads once, and only then attaches the date and event listeners. Those listeners are registered
 * through weak wrappers around fields of this object, so each subscription lasts only as long as
 * this view is reachable. Scroll changes are passed to the actions' scroll-position callback later
 * on the JavaFX thread. Navigation moves by seven days, and the visible days are gathered from the
 * partially visible sub-views.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.TaskFilter
import com.prilelia.desktop.persistency.EditingEventWrapper
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.notshared.LogMemSync
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.fxml.FXML
import javafx.scene.layout.AnchorPane

class WeekViewVerticalScrolling(var programSettings: LayoutContext, startDate: ObjectProperty<Date>) : DefaultCalendarView(programSettings.bundle, programSettings.database) {

    /**
     * The handlers ignore the event details and only route to the owner's reloadData or to its
     * scroll callback.
     */
    companion object {
        private fun reloadOnDateChange(
            owner: WeekViewVerticalScrolling,
            _observableValue: ObservableValue<out Date>,
            _oldValue: Date,
            _newValue: Date
        ) {
            owner.reloadData()
        }

        private fun reloadOnCalendarChange(
            owner: WeekViewVerticalScrolling,
            change: ListChangeListener.Change<out EditingEventWrapper>
        ) {
            owner.reloadData()
        }

        private fun reloadOnCallback(owner: WeekViewVerticalScrolling) {
            owner.reloadData()
        }

        private fun refreshScrollPosition(owner: WeekViewVerticalScrolling) {
            owner.programSettings.actions.onScrollPositionChanged()
        }

        private fun onScrollChanged(
            owner: WeekViewVerticalScrolling,
            observableValue: ObservableValue<out Number>,
            oldValue: Number,
            newValue: Number
        ) {
            // Deferred with runLater so the scroll callback runs after the current value-change
            // notification has finished.
            Platform.runLater { refreshScrollPosition(owner) }
        }
    }

    /**
     * init reads this, so the FXML load must have injected it by then; otherwise accessing the
     * lateinit property throws.
     */
    @FXML lateinit var anchorPane: AnchorPane

    val singleDayViews: MutableList<Any> = mutableListOf()

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/anchorpane.fxml"
    }

    /**
     * Kept as fields because only weak wrappers are registered; a listener held nowhere else could
     * be garbage collected and stop firing without notice.
     */
    private val startDateListener = ChangeListener<Date> { observable, oldValue, newValue -> reloadOnDateChange(this, observable, oldValue, newValue) }
    private val calendarDataSync = LogMemSync()

    private val calendarChangeListener = ListChangeListener<EditingEventWrapper> { c -> reloadOnCalendarChange(this, c) }
    private val reloadCallback: Redrawable = Redrawable { reloadOnCallback(this) }

    var weekBoxesVerticalViewsView: WeekBoxesVerticalViewsView? = null
    var scrollChangeListener: ChangeListener<Number>? = null

    init {
        this.startDate = startDate
        styleClass.add("weekview-boxes")

        anchorPane.children.clear()
        val weekBoxesVerticalViewsView = WeekBoxesVerticalViewsView(programSettings, 8, 2, startDate)
        this.weekBoxesVerticalViewsView = weekBoxesVerticalViewsView

        // The null check keeps any listener already assigned, and the field holds it strongly
        // because the property only receives a weak wrapper.
        if (scrollChangeListener == null) {
            scrollChangeListener = ChangeListener { obs, old, new -> onScrollChanged(this, obs, old, new) }
        }
        checkNotNull(weekBoxesVerticalViewsView).vvalueProperty().addListener(WeakChangeListener(scrollChangeListener!!))

        Utils.addAnchored(anchorPane, weekBoxesVerticalViewsView)
        // The first load runs before the date listener is attached, so the initial render does not
        // depend on a change event.
        reloadData()

        startDate.addListener(WeakChangeListener(startDateListener))

        calendarData.downloadManager.editingEvents.addListener(WeakListChangeListener(calendarChangeListener))

        // Needed to redraw if setting is changed.
        PropertyUtils.registerRedrawableForKeys(reloadCallback,
                "tasksdisplayweek",
                "tasksweekwithoutduedate",
                "weekfont",
                "weekrotate",
                "weekweeknr",
                "weekdayyear",
                "weekbackgroundalldayeventsswitch",
                "weekbackgroundtimedeventsswitch",
                "weekhours",
                "weekwraplines",
                "weekcurrentdaytwocoltop",
                "weekcurrentday",
                "weekappendlocation",
                "weekswcalcoltxt",
                "weekswcalcoltxtallday",
                "weekcoltext",
                "weekshowdescription",
                "dateformat",
                "maintenanceforcetimeformat",
                "weekdescfont",
                "weekdesccol",
                "weekalldaybelowtimed",
                "weekappendlocationsepline",
                "weeklocfont",
                "weekloccol",
                "weeksdivlines",
                "weekcolalldaydivcolor",
                "tasksrecfuture"
        )

    }

    override fun reloadData(vararg updates: TaskFilter) {
    }

    override fun prevNextDay(date: ObjectProperty<Date>, direction: CalendarView.Direction) {
        // NEXT moves seven days forward and any other direction moves seven back; for example,
        // PREVIOUS from a Monday lands on the Monday before.
        date.value = calendarData.addDays(if (direction == CalendarView.Direction.NEXT) 7 else -7, date.get())
    }

    override fun getVisibleDays(): MutableList<Date> {
        val single = mutableListOf<Date>()

        // Nothing is collected until the inner view exists; the lambda parameter hides the
        // singleDayViews field and refers to that inner view.
        weekBoxesVerticalViewsView?.let {
            singleDayViews ->

            for (weekBoxesSubViewSingleDay in singleDayViews.partiallyVisibleViews) {

                val visibleDays = weekBoxesSubViewSingleDay.visibleDays
                // Sub-views whose visible days are null are skipped, and days that appear in
                // several sub-views are added again, so duplicates stay in the list.
                if (visibleDays != null) {
                    single.addAll(visibleDays)
                }
            }
        }

        return single
    }

}
