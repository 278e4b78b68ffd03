/*
 * Shows the header of one day: the numeric date, the weekday name, an optional week number and
 * optional weather. refresh redraws all of these from the date property and the calendar data, and
 * does nothing until both are set. It runs when either is set, when the date property changes and
 * when a registered display setting changes. The font, compact and embedded setters only store
 * their values, so the change shows at the next refresh. A double click creates an all-day event
 * for the date through the actions manager.
 */
package com.prilelia.desktop.view.day

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.WeatherEventSync
import com.prilelia.desktop.network.NewEventData
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.DragDropHandler
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.month.DateViewable
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.WeakChangeListener
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.VPos
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.text.Font

/**
 * A class that shows the date header of a day.
 */
class DayHeaderDate: Pane(), DateViewable {

    /**
     * The label of the week number.
     */
    var labelWeeknr: Label?

    /**
     * The label of the date.
     */
    var labelDate: Label?

    /**
     * A label showing the weekday name.
     */
    var labelWeekday: Label?

    /**
     * The date box.
     */
    var vBoxDate: Pane?

    /**
     * Weather view to show weather.
     */
    var weatherWidget: WeatherView?

    private var startDate: ObjectProperty<Date>? = null

    private var calendarData: CalendarDataManager? = null

    /**
     * Registered with PropertyUtils in init for the display setting keys; calling it runs refresh.
     */
    private val displaySettings: Redrawable

    /**
     * Compact mode uses the smaller week headline fonts and shows the week number only on the
     * first day of a new week.
     */
    private var compactMode = false

    fun setCompactMode(compactMode: Boolean) {
        this.compactMode = compactMode
    }

    private var dragDropHandler: DragDropHandler<out DayHeaderDate>? = null

    /**
     * Kept in a field because the date property only gets a WeakChangeListener wrapping it;
     * without this strong reference the listener could be garbage collected and date changes would
     * stop updating the header.
     */
    private var dateListener: ChangeListener<Date>? = null

    private var calendarActionsManager: CalendarActionsManager? = null

    fun setCalendarActionsManager(calendarActionsManager: CalendarActionsManager?) {
        this.calendarActionsManager = calendarActionsManager
    }

    /**
     * When set, this replaces the date label's property font on each refresh; null falls back to
     * the property font.
     */
    private var dateFont: Font? = null

    fun setDateFont(dateFont: Font?) {
        this.dateFont = dateFont
    }

    private var weekdayFont: Font? = null

    fun setWeekdayFont(weekdayFont: Font?) {
        this.weekdayFont = weekdayFont
    }

    private var embeddedMode: Boolean = false

    fun setEmbeddedMode(embeddedMode: Boolean) {
        this.embeddedMode = embeddedMode
        // Embedded mode asks for a vertical date box, otherwise a horizontal one with 10 px
        // spacing; each conversion is skipped when the box is already of that kind, so the initial
        // VBox is left as it is in embedded mode.
        if (embeddedMode && vBoxDate !is VBox) {
            Utils.anchorToEdges(DialogUtils.toLayout(vBoxDate, Orientation.VERTICAL))
        }
        if (!embeddedMode && vBoxDate !is HBox) {
            val hbox = DialogUtils.toLayout(vBoxDate, Orientation.HORIZONTAL) as HBox
            Utils.anchorToEdges(hbox)
            hbox.spacing = 10.0
        }
    }

    /**
     * Initializes the pane and its labels and redraws it when one of the display settings changes.
     */
    init {
        // A double click starts an all-day event at this header's date; calendarActionsManager and
        // setDate must both have been set, otherwise the !! throws.
        setOnMouseClicked {
            if (it.clickCount == 2) {
                calendarActionsManager!!.createEvent(null, NewEventData().setStartDate(startDate!!.get()).setAllDay(true))
            }
        }

        maxWidth = Double.MAX_VALUE

        this.displaySettings = Redrawable { refresh() }

        // Changing any of these settings redraws the header, since refresh reads them.
        PropertyUtils.registerRedrawableForKeys(displaySettings,
            "dayweeknr",
            "weekheadline",
            "weekheadlineweekday",
            "daydatefont",
            "dayweekdayfont",
            "weatherdisplaydayviewheader", "weathercelsius")

        val weeknrLabel = Label("21")
        weeknrLabel.styleClass.add("dayweeknr")
        weeknrLabel.padding = Insets(2.0, 4.0, 2.0, 4.0)
        this.labelWeeknr = weeknrLabel
        // Starts at the top right; refresh moves it to the bottom when the weather box is also
        // visible.
        AnchorPane.setRightAnchor(this.labelWeeknr, 0.0)
        AnchorPane.setTopAnchor(this.labelWeeknr, 0.0)

        val dateLabel = Label()
        dateLabel.styleClass.add("day-header-date")
        labelDate = dateLabel
        val weekdayLabel = Label()
        weekdayLabel.styleClass.add("day-header-weekday")
        labelWeekday = weekdayLabel
        val vBox = VBox()
        vBox.children.add(labelDate)
        vBox.children.add(labelWeekday)
        vBoxDate = vBox
        AnchorPane.setRightAnchor(this.labelWeeknr, 0.0)
        AnchorPane.setTopAnchor(this.labelWeeknr, 0.0)

        weatherWidget = WeatherView()
        AnchorPane.setRightAnchor(weatherWidget!!.weatherBox, 0.0)

        val anchorPane = AnchorPane()
        anchorPane.children.add(this.labelWeeknr)
        anchorPane.children.add(vBoxDate)
        anchorPane.children.add(weatherWidget!!.weatherBox)
        anchorPane.padding = Insets(8.0)

        children.add(anchorPane)
    }

    override fun layoutChildren() {
        // Gives each child, here only the anchor pane, this pane's whole size at its origin, so
        // the anchor pane fills the header.
        children.forEach { layoutInArea(it, 0.0, 0.0, width, height, 0.0, HPos.LEFT, VPos.TOP) }
    }

    /**
     * Sets the date, and registers a listener to update the view when the date is changed.
     */
    fun setDate(date: ObjectProperty<Date>) {
        this.startDate = date
        refresh()
        this.dateListener = ChangeListener { _, _, _ -> refresh() }
        date.addListener(WeakChangeListener(dateListener))
    }

    /**
     * Sets up the drag and drop handling of this header.
     */
    fun setProgramSettings(programSettings: LayoutContext) {
        // Needs the header to be inside a Pane already; with no parent, or another kind of parent,
        // the cast throws.
        this.dragDropHandler = DragDropHandler(programSettings.database, this.parent as Pane, programSettings.bundle, this, programSettings.actions, this)
        this.onDragDropped = this.dragDropHandler
    }

    fun setCalendarData(calendarData: CalendarDataManager?) {
        this.calendarData = calendarData
        refresh()
    }

    private fun refresh() {
        val startDate = this.startDate
        val calendarData = this.calendarData
        // Both values are needed, so setDate and setCalendarData may be called in either order;
        // the later call draws.
        if (startDate == null || calendarData == null) {
            return
        }

        if (compactMode) {
            labelDate!!.font = PropertyUtils.getFontProperty("weekheadline", "14:0")
            labelWeekday!!.font = PropertyUtils.getFontProperty("weekheadlineweekday", "16:0")
        } else {
            labelDate!!.font = PropertyUtils.getFontProperty("daydatefont", "30:0")
            labelWeekday!!.font = PropertyUtils.getFontProperty("dayweekdayfont", "20:0")
        }

        if (dateFont != null) {
            labelDate!!.font = dateFont
        }

        if (weekdayFont != null) {
            labelWeekday!!.font = weekdayFont
        }

        labelDate!!.text = calendarData.numericDateFormat.format(startDate.get())
        labelWeekday!!.text = calendarData.createDateFormat("EEEE", ConvertTranslations()).format(startDate.get())

        val today = calendarData.isToday(startDate.get())
        DialogUtils.setTodayStyle(today, labelDate, labelWeekday)

        // Weather is looked up only when the setting is on. With the setting on but no weather for
        // the date, the box is hidden yet stays managed, so it still takes part in layout; with
        // the setting off it is both hidden and unmanaged.
        val showWeather = PropertyUtils.getBooleanPropertyOrDefault("weatherdisplaydayviewheader", false)
        val weather = if (showWeather) WeatherEventSync.findWeatherForDate(startDate.get()) else null
        if (weather != null) {
            weatherWidget!!.updateWeather(weather)
            DialogUtils.setNodeVisible(weatherWidget!!.weatherBox, true)
        }
        else {
            DialogUtils.setNodeVisible(weatherWidget!!.weatherBox, false)
        }
        weatherWidget!!.weatherBox.isManaged = showWeather
        if (PropertyUtils.getBooleanPropertyOrDefault("dayweeknr", false)) {
            // In compact mode the number appears only where it differs from the previous day's. If
            // the previous day is in week 20 and this day is in week 21, the label shows 21; on
            // the next day, also in week 21, it is hidden.
            if (compactMode) {
                val weekNrThis = calendarData.getWeekNumber(startDate.get())
                val weekNrPreviousDay = calendarData.getWeekNumber(calendarData.addDays(-1, startDate.get()))
                if (weekNrThis == weekNrPreviousDay) {
                    DialogUtils.setNodeVisible(this.labelWeeknr, false)
                } else {
                    this.labelWeeknr!!.text = calendarData.getWeekNumber(startDate.get()).toString()
                    DialogUtils.setNodeVisible(this.labelWeeknr, true)
                }
            } else {
                this.labelWeeknr!!.text = calendarData.getWeekNumber(startDate.get()).toString()
                DialogUtils.setNodeVisible(this.labelWeeknr, true)
            }
        }
        else {
            DialogUtils.setNodeVisible(this.labelWeeknr, false)
        }

        // Both boxes at the top right would overlap, so the weather box goes to the top, its -8
        // anchor cancelling the anchor pane's 8 px padding, and the week number moves to the
        // bottom.
        if (weatherWidget!!.weatherBox.isVisible && labelWeeknr!!.isVisible) {
            AnchorPane.setTopAnchor(weatherWidget!!.weatherBox, -8.0)
            AnchorPane.setBottomAnchor(weatherWidget!!.weatherBox, null)
            AnchorPane.setTopAnchor(labelWeeknr, null)
            AnchorPane.setBottomAnchor(labelWeeknr, 0.0)
        }
        else {
            AnchorPane.setTopAnchor(weatherWidget!!.weatherBox, null)
            AnchorPane.setBottomAnchor(weatherWidget!!.weatherBox, null)
            AnchorPane.setTopAnchor(labelWeeknr, 0.0)
            AnchorPane.setBottomAnchor(labelWeeknr, null)
        }
        // Anchors, fonts and visibility may have changed the header's size, so both this pane and
        // its parent are laid out again.
        weatherWidget?.weatherBox?.requestLayout()

        this.requestLayout()
        this.requestParentLayout()
    }

    override fun getStartDate(): Date {
        // Throws until setDate has been called.
        return startDate!!.get()
    }

}
