package com.prilelia.desktop.view.detail

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.LabeledFlag
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategoriesProvider
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.formatDuration
import com.prilelia.desktop.model.getEventColor
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.BasePaneRowsSidebarView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import java.util.ResourceBundle
import java.util.Timer
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import org.apache.commons.lang.StringUtils

/**
 * Shows the details of one event in the detail pane: title, times, location, description, the event tasks
 * (which can be checked off right here), attendees, reminders, notifications, conference data and keyword actions.
 */
class DetailView(
    simpleEvent: SimpleEvent,
    private val layoutContext: LayoutContext,
    dateProperty: SimpleObjectProperty<Date>,
    backgroundColor: Color,
    startDate: ObjectProperty<Date>
) : BasePaneRowsSidebarView(layoutContext.bundle) {

    @JvmField
    val calendarData: CalendarDataManager = layoutContext.database

    @JvmField
    val bundle: ResourceBundle = layoutContext.bundle

    /**
     * The event is resolved with its comment, because the event tasks are stored in the comment.
     */
    @JvmField
    var event: Event = calendarData.resolveEventWithComment(simpleEvent)

    /** Event tasks were checked off and are not saved yet. */
    @JvmField
    var dirty = false

    @JvmField
    val hBoxButtons = HBox(5.0)

    @JvmField
    val hBoxButtons2 = HBox(5.0)

    private val labelTitle = Label()
    /**
     * The same flag objects are toggled by the checkboxes and written back by saveEdits and
     * leaveView.
     */
    private var eventTasks: List<LabeledFlag> = emptyList()
    /**
     * A daemon timer, so a pending save never keeps the JVM alive; leaveView cancels it.
     */
    private val saveTimer = Timer(true)
    /**
     * Registered after the content is built and removed again in leaveView.
     */
    private val calendarListener = DetailCalendarListener(this, layoutContext, dateProperty)

    init {
        vBoxEntries.style = "-fx-background-color: #" + DialogUtils.colorToHex(backgroundColor) + ";"
        labelTitle.isWrapText = true
        labelTitle.font = PropertyUtils.getFontProperty("detailfonttitle", "20:0:Normal:Roboto")
        labelTitle.textFill = Color.WHITE
        labelTitle.maxWidth = Double.MAX_VALUE
        labelTitle.padding = Insets(20.0, 10.0, 5.0, 10.0)
        vBoxEntries.children.add(labelTitle)

        hBoxButtons.alignment = Pos.CENTER_LEFT
        hBoxButtons.children.addAll(
            DialogUtils.createButton(bundle.getString("edit")) { onEdit() },
            DialogUtils.createButton(bundle.getString("delete")) { layoutContext.actions.deleteEvent(event, scene?.window, null) },
            DialogUtils.createButton(bundle.getString("close")) { onClose() })
        hBoxButtons2.alignment = Pos.CENTER_LEFT
        hBoxButtons2.children.add(DialogUtils.createButton(bundle.getString("copytoclipboard"), CommentCopyHandler(this)))
        vBoxEntries.children.add(hBoxButtons)
        vBoxEntries.children.add(hBoxButtons2)

        buildContent(event, layoutContext, dateProperty)
        // Added only after the content exists, so a calendar change cannot arrive before the rows
        // are built.
        calendarData.addListener(calendarListener)
    }

    /**
     * Fills the rows below the buttons with the data of the given event.
     */
    fun buildContent(event: Event, layoutContext: LayoutContext, paneProperty: SimpleObjectProperty<*>) {
        val calendar = calendarData.getCalendarOf(event)
        labelTitle.text = event.getDisplayTitle(calendarData)
        labelTitle.style = "-fx-background-color: #" +
                DialogUtils.colorToHex(getEventColor(event, true, calendar, false)) + ";"

        val dateFormat = calendarData.shortDateFormat
        val timeFormat = CalendarEventStore.createTimeFormat(calendarData.timeZone)
        val time = if (event.isAllday) {
            dateFormat.format(event.startTime)
        } else {
            dateFormat.format(event.startTime) + " " + timeFormat.format(event.startTime) + " - " +
                    dateFormat.format(event.endTime) + " " + timeFormat.format(event.endTime) +
                    " (" + formatDuration(event.startTime, event.endTime) + ")"
        }
        // A click on the time shows the day of the event in the calendar.
        paneRows.addClickableRow(bundle.getString("when"), time, EventHandler {
            // Callers pass a Date property, so the unchecked cast holds.
            @Suppress("UNCHECKED_CAST")
            (paneProperty as SimpleObjectProperty<Date>).set(event.startTime)
            layoutContext.actions.goToDate(event.startTime)
        })
        if (calendar != null) {
            paneRows.addTextRow(bundle.getString("calendar"), calendar.displayTitle)
        }
        paneRows.addOptionalLinkRow(bundle.getString("edit_location"), event.location, null, EventHandler { Browser.openLocation(event.location) })

        if (event is ExchangeCategoriesProvider && calendar != null) {
            paneRows.addNode(ExchangeCategoriesOfEvent(event, calendar.fkAccount, layoutContext, false))
        }

        // The event tasks are taken out of the description because they are shown below as
        // checkboxes.
        val comment = event.getCommentWithoutEventTasks(event.displayComment)
        if (!StringUtils.isBlank(comment)) {
            paneRows.addSectionHeader(bundle.getString("edit_description"))
            val commentLabel = Label(comment)
            commentLabel.isWrapText = true
            paneRows.addNode(commentLabel)
        }

        eventTasks = event._eventTasks
        if (eventTasks.isNotEmpty()) {
            paneRows.addSectionHeader(bundle.getString("tasks"))
            for (flag in eventTasks) {
                val check = CheckBox(flag.label)
                check.isSelected = flag.enabled
                // Every toggle schedules its own task one second later; since saveEdits clears
                // dirty, only the first run after a change actually saves.
                check.selectedProperty().addListener { _, _, selected ->
                    flag.enabled = selected
                    dirty = true
                    saveTimer.schedule(DetailRefreshTask(this), 1000)
                }
                paneRows.addNode(check)
            }
        }

        val attendees = event.getAttendees(ConvertTranslations(), calendarData)
        if (attendees.isNotEmpty()) {
            paneRows.addSectionHeader(bundle.getString("contacts"))
            for (attendee in attendees) {
                // Without a display name only the e-mail address is shown; otherwise "name
                // <address>".
                val name = if (StringUtils.isBlank(attendee.value)) attendee.email else attendee.value + " <" + attendee.email + ">"
                // An attendee without a status gets an empty value.
                paneRows.addTextRow(name, if (attendee.status != null) attendee.status.getLabel(bundle) else "")
            }
        }

        val reminders = event.getReminders(ConvertTranslations(), calendarData)
        if (reminders.isNotEmpty()) {
            paneRows.addSectionHeader(bundle.getString("reminders"))
            for (reminder in reminders) {
                val date = reminder.getReminderDate(event.startTime, event.isAllday, calendarData)
                paneRows.addPlainLabel(dateFormat.format(date) + " " + timeFormat.format(date))
            }
        }

        val notifications = event.customerNotifications
        if (notifications.isNotEmpty()) {
            paneRows.addSectionHeader(bundle.getString("sms"))
            for (notification in notifications) {
                paneRows.addNode(CustomerNotificationDisplayRow(notification, layoutContext, event))
            }
        }

        if (!StringUtils.isBlank(event.conferenceEntryPointsJson)) {
            paneRows.addNode(ConferenceDetailViewItem(event, bundle))
        }

        val formatter = KeywordActionFormatter(this)
        for (type in KeywordAction.KEYWORD_ACTION_TYPE.values()) {
            KeywordRegistry.forEachMatch(type.ordinal, event, formatter)
        }
    }

    /**
     * Writes the checked-off event tasks into the comment and saves the event.
     */
    fun saveEdits() {
        // May be called from the timer thread; the event and its flags are only changed on the FX
        // thread.
        Platform.runLater {
            if (dirty) {
                // The old task lines are stripped first so they are not written into the comment
                // twice.
                event.comment = event.getCommentWithoutEventTasks(event.comment)
                event.saveEventTasksIntoComment(eventTasks)
                dirty = false
                calendarData.saveEvent(event)
            }
        }
    }

    fun onEdit() {
        layoutContext.actions.editEventWithCallback(event, null, this)
    }

    fun onClose() {
        layoutContext.actions.closeDetails(this)
    }

    override fun leaveView() {
        // The timer is cancelled first so no delayed save runs after the view is left; pending
        // changes are saved right here instead.
        saveTimer.cancel()
        if (dirty) {
            event.comment = event.getCommentWithoutEventTasks(event.comment)
            event.saveEventTasksIntoComment(eventTasks)
            dirty = false
            calendarData.saveEvent(event)
        }
        calendarData.removeListener(calendarListener)
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/vbox.fxml"
    }
}
