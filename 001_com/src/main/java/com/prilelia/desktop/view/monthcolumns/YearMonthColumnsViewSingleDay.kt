/*
 * Builds one row of a month column: a short weekday-and-day label on the left, and a wrapping pane
 * of event and task entries that fills the rest of the row. The constructor sets up layout,
 * clipping and the click handler. setEvents fills the pane later; the month column calls it once
 * its background load has finished. The row sets a rectangle clip on itself, and the clip is
 * updated whenever the layout bounds change.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.TaskItem
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.agenda.WideTextEventView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.tasks.TaskListEntry
import java.util.Date
import javafx.beans.value.ObservableValue
import javafx.geometry.Bounds
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.shape.Rectangle
import org.apache.commons.lang.StringUtils

/**
 * A single day - label and events.
 */
class YearMonthColumnsViewSingleDay(dayOfMonth : Int, val date : Date, val programSettings : LayoutContext) : HBox(){
	
	private val eventsContainer = AnchorPane()
	private val eventsPane = FlowPane()
	
	init {
		// TODO clip in FXML?
		clip = Rectangle(getWidth(), getHeight())
		// Each change of the row's layout bounds is passed to RectangleSizeUpdater, which wraps
		// the clip rectangle. The clip's starting size is the row's size at construction.
		var labelClipUpdate = clip.let { it as Rectangle }.let { RectangleSizeUpdater(it) }
    	layoutBoundsProperty().addListener { 
    		ov: ObservableValue<out Bounds>, o: Bounds, n: Bounds -> 
    		labelClipUpdate(ov, o, n)
    	}
    	
    	// Only the first character of the date formatted with pattern "E" is used, so a weekday
    	// name "Mon" on day 5 gives the label "M 5 ".
    	val weekdaySymbol = StringUtils.substring(
    			programSettings.database.createDateFormat("E", ConvertTranslations()).format(date), 0, 1)
		val dateLabel = Label("${weekdaySymbol} ${dayOfMonth} ")
		// Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the date label never shrinks
		// below its preferred width.
		dateLabel.setMinWidth(Double.NEGATIVE_INFINITY)
		dateLabel.getStyleClass().add("monthcols-day-date")
		setAlignment(Pos.TOP_LEFT)
		children.add(dateLabel)
		children.add(eventsContainer)
		// A zero minimum width combined with ALWAYS growth lets the events area take the leftover
		// width, and it gives way first when the row narrows.
		eventsContainer.setMinWidth(0.0)
		HBox.setHgrow(eventsContainer, Priority.ALWAYS)
		getStyleClass().setAll("monthcols-day")
		
		// This runs after setAll has replaced the style classes, so any class it adds stays on the
		// row.
		DialogUtils.styleDay(date, programSettings.database, this)
		
		eventsContainer.getChildren().add(eventsPane)
		// There is no bottom anchor, so the flow pane takes the container's width for wrapping but
		// keeps its own height.
		AnchorPane.setLeftAnchor(eventsPane, 0.0)
		AnchorPane.setRightAnchor(eventsPane, 0.0)
		AnchorPane.setTopAnchor(eventsPane, 0.0)
		
		// general click listener for the whole day
		this.setOnMouseClicked(DayHeaderClickHandler(this, dateLabel))
	}
	
	fun setEvents(events : List<CalendarItem>) {
		// The day's window runs from date to one day later and is passed to each event view as its
		// display range. Simple events become wide text views, tasks become task entries with
		// their account, and any other item becomes a plain label with its display title. Entries
		// are appended in list order.
		val endDate = programSettings.database.addDays(1, date)
		for (evt in events){
			if (evt is SimpleEvent){
				val eventLabel = WideTextEventView(evt, programSettings.database, null,
		    			PropertyUtils.getBooleanPropertyOrDefault("agendacompactbgbarallday", true),
		    			PropertyUtils.getBooleanPropertyOrDefault("agendacompactbgbartimed", false),
		    			date, endDate, true,
		    			PropertyUtils.getFontProperty("yearcolsfont", "8:0"), programSettings.bundle,
		    			// TODO make possible to modify
		    			false, false, false, false, false, programSettings)
				eventsPane.children.add(eventLabel)
			} else if (evt is GTasksTask) {
				eventsPane.children.add(TaskListEntry(evt as TaskItem, false, 
					programSettings, null,
					PropertyUtils.getBooleanPropertyOrDefault("tasksshownotesagenda", true),
					true, false, true, 0,
					programSettings.database.networkService.getAccountForTask(evt as TaskItem),
					true))
			} else {
				val label = Label(evt.getDisplayTitle(programSettings.database))
				eventsPane.children.add(label)
			}
		}
	}
}
