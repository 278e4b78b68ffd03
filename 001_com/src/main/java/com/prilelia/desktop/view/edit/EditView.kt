package com.prilelia.desktop.view.edit

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.CalendarStringConverter
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.LabeledFlag
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.formatDuration
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.custom.BasePaneRowsConfirmCancelSidebarView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

/**
 * The editor of an event: title, calendar, times, recurrence, location, description with event tasks,
 * attendees, reminders and SMS notifications. The form is copied into the event on save.
 */
open class EditView(
    @JvmField val event: Event,
    @JvmField val layoutContext: LayoutContext,
    @JvmField val closeCallback: Runnable?
) : BasePaneRowsConfirmCancelSidebarView(layoutContext.bundle) {

    private val calendarData: CalendarDataManager = layoutContext.database
    private val bundle = layoutContext.bundle

    @JvmField
    val reminderRows: MutableList<ReminderRow> = ArrayList()

    @JvmField
    val notificationRows: MutableList<RemoveableRow<CustomerNotificationRow>> = ArrayList()

    /** Whether the attendees may be marked as required or optional (Exchange calendars). */
    @JvmField
    val exchangeEditable = SimpleBooleanProperty(isExchange(calendarData.getAccountOf(event)))

    /** Whether changes of the recurrence refresh the preview; off while the recurrence pane is built and after closing. */
    @JvmField
    var recurrenceUpdating = false

    val buttonInsertTemplate = Button(bundle.getString("templates"))

    @JvmField
    val attendeesControl: MultiContactSelectionControl<Attendee, ContactEmail>

    private val titleField = TextField()
    private val calendarCombo = ComboBox<Calendar>()
    private val allDayCheckBox = CheckBox(bundle.getString("allday"))
    private val startPicker = DateTimePicker()
    private val startTime = ComboBox<String>()
    private val endPicker = DateTimePicker()
    private val endTime = ComboBox<String>()
    private val previewLabel = Label()
    private val locationField = TextField()
    private val descriptionArea = TextArea()
    private val tasksBox = VBox(5.0)
    private val taskRows: MutableList<Pair<CheckBox, TextField>> = ArrayList()
    private val recurrencePane: RecurrencePane
    private val rowAddReminder = HBox(5.0)
    private val rowAddNotification = HBox(5.0)
    private var skipConfirmation = false
    /**
     * One listener instance, so that exactly this object can be removed in unregisterListeners.
     */
    private val timeListener = ChangeListener<Any?> { _, _, _ -> updatePreview() }

    init {
        paneRows.addLabel(bundle.getString("edit_title"))
        titleField.text = event.title
        val titleBox = HistoryButton(titleField, HISTORY_TITLE, bundle).box
        HBox.setHgrow(titleBox, Priority.ALWAYS)
        val titleRow = HBox(5.0, titleBox, buttonInsertTemplate)
        paneRows.addNode(titleRow)
        // The button is shown only while templates exist; binding managed to visible keeps a
        // hidden button from taking space.
        buttonInsertTemplate.visibleProperty().bind(Bindings.isNotEmpty(TemplatesManager.getInstance().events))
        buttonInsertTemplate.managedProperty().bind(buttonInsertTemplate.visibleProperty())
        buttonInsertTemplate.onAction = EventHandler { showTemplates() }

        paneRows.addLabel(bundle.getString("calendar"))
        calendarCombo.items.setAll(calendarData.calendars.filter { it.isWritable })
        calendarCombo.cellFactory = Utils.calendarCellFactory()
        // The button cell comes from the same factory, so the closed combo box shows the calendar
        // the same way as the list.
        calendarCombo.buttonCell = calendarCombo.cellFactory.call(null)
        calendarCombo.converter = CalendarStringConverter(calendarCombo.items)
        calendarCombo.value = calendarData.getCalendarOf(event)
        calendarCombo.valueProperty().addListener { _, _, calendar ->
            if (calendar != null) {
                exchangeEditable.set(isExchange(calendarData.getAccountOfCalendar(calendar)))
            }
        }
        paneRows.addNode(calendarCombo)

        paneRows.addLabel(bundle.getString("date"))
        allDayCheckBox.isSelected = event.isAllday
        paneRows.addNode(allDayCheckBox)
        // The fields are filled before the time listeners are added further down, so the initial
        // values trigger no preview updates; updatePreview runs once at the end.
        setupTime(startPicker, startTime, event.startTime)
        setupTime(endPicker, endTime, event.endTime)
        paneRows.addNode(HBox(5.0, startPicker, startTime))
        paneRows.addNode(HBox(5.0, Label(bundle.getString("to")), endPicker, endTime))
        // For all-day events the time fields are hidden, and dateOf ignores them.
        startTime.visibleProperty().bind(allDayCheckBox.selectedProperty().not())
        endTime.visibleProperty().bind(allDayCheckBox.selectedProperty().not())
        allDayCheckBox.selectedProperty().addListener(timeListener)
        paneRows.addNode(previewLabel)

        recurrencePane = RecurrencePane(bundle.getString("userecurrence"), bundle, calendarData, event.isRecurring, EditRecurrenceBridge(this))
        // Set only after the pane is constructed, so building the recurrence pane does not refresh
        // the preview.
        recurrenceUpdating = true
        paneRows.addRegionWithTopMargin(recurrencePane, 8)

        paneRows.addLabel(bundle.getString("edit_location"))
        locationField.text = event.location
        val locationBox = HistoryButton(locationField, HISTORY_LOCATION, bundle).box
        locationBox.children.add(DialogUtils.createButton(bundle.getString("searchlocation")) { showLocationSearch() })
        paneRows.addNode(locationBox)

        paneRows.addLabel(bundle.getString("edit_description"))
        descriptionArea.isWrapText = true
        descriptionArea.prefRowCount = 5
        // The event tasks are edited as separate rows; copyFormIntoEvent writes them back into the
        // comment.
        descriptionArea.text = event.getCommentWithoutEventTasks(event.comment)
        AppUtils.attachKeyLogger(descriptionArea)
        paneRows.addNode(descriptionArea)

        paneRows.addLabel(bundle.getString("tasks"))
        paneRows.addNode(tasksBox)
        for (flag in event._eventTasks) {
            addTaskRow(false)
            // last() is the row that addTaskRow has just appended.
            taskRows.last().first.isSelected = flag.enabled
            taskRows.last().second.text = flag.label
        }
        paneRows.addButton(bundle.getString("edit_task_add")) { addTaskRow(true) }

        paneRows.addBoldLabel(bundle.getString("contacts"))
        val converter = ContactEmailStringConverter()
        attendeesControl = MultiContactSelectionControl(layoutContext, converter,
                EmailAutoCompleteHelper(this, converter, bundle), ContactSelectionListener<ContactEmail> { },
                AttendeeRequirementMapper(this), null)
        attendeesControl.setItems(event.getAttendees(ConvertTranslations(), calendarData))
        paneRows.addNode(attendeesControl)

        paneRows.addLabel(bundle.getString("reminders"))
        for (reminder in event.getReminders(ConvertTranslations(), calendarData)) {
            val row = ReminderRow(reminder, event, calendarData, bundle)
            reminderRows.add(row)
            paneRows.addNode(row)
        }
        rowAddReminder.alignment = Pos.BASELINE_LEFT
        rowAddReminder.children.add(Label(bundle.getString("edit_reminder_add")))
        for (method in listOf(BaseReminder.ReminderMethod.POPUP, BaseReminder.ReminderMethod.EMAIL)) {
            rowAddReminder.children.add(DialogUtils.createButton(bundle.getString(method.googleOAuth2String),
                    AddReminderHandler(this, event, calendarData, bundle, rowAddReminder, method)))
        }
        paneRows.addNode(rowAddReminder)

        paneRows.addLabel(bundle.getString("sms"))
        for (notification in event.customerNotifications) {
            val row = RemoveableRow(CustomerNotificationRow(notification, event, calendarData, bundle, layoutContext))
            notificationRows.add(row)
            paneRows.addNode(row)
        }
        rowAddNotification.alignment = Pos.BASELINE_LEFT
        rowAddNotification.children.addAll(
                DialogUtils.createButton(bundle.getString("sms"),
                        AddCustomerNotificationHandler(this, event, calendarData, bundle, rowAddNotification)),
                DialogUtils.createButton(bundle.getString("contacts"),
                        MobilePhoneRowHandler(this, event, calendarData, bundle, rowAddNotification)))
        paneRows.addNode(rowAddNotification)

        paneRows.addNode(HBox(5.0,
                DialogUtils.createButton(bundle.getString("save")) { onSave() },
                DialogUtils.createButton(bundle.getString("cancel")) { onCancel() }))

        startPicker.dateTimeValueProperty().addListener(timeListener)
        endPicker.dateTimeValueProperty().addListener(timeListener)
        startTime.valueProperty().addListener(timeListener)
        endTime.valueProperty().addListener(timeListener)
        updatePreview()
        // Deferred so the focus request runs after the view is in its scene.
        Platform.runLater { titleField.requestFocus() }
    }

    private fun setupTime(picker: DateTimePicker, time: ComboBox<String>, date: Date) {
        // Dates are shown in the calendar data's time zone, the same zone that dateOf uses to
        // convert them back.
        picker.setDateTimeValue(LocalDateTime.ofInstant(date.toInstant(), calendarData.timeZone.toZoneId()))
        time.isEditable = true
        time.skin = TimeOnlyPopup(time, bundle)
        time.value = CalendarEventStore.createTimeFormat(calendarData.timeZone).format(date)
    }

    private fun isExchange(account: Account?): Boolean {
        return account != null && account.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR
    }

    /** The date and time of the given picker and time field, at the start of the day for all-day events. */
    private fun dateOf(picker: DateTimePicker, time: ComboBox<String>): Date {
        // The day comes from the picker and the time of day from the combo text; text that
        // Utils.parseTime cannot read leaves the time at midnight.
        var dateTime = picker.dateTimeValue.toLocalDate().atStartOfDay()
        if (!allDayCheckBox.isSelected) {
            val parsed = Utils.parseTime(time.value)
            if (parsed != null) {
                dateTime = dateTime.with(parsed)
            }
        }
        return Date.from(dateTime.atZone(calendarData.timeZone.toZoneId()).toInstant())
    }

    fun getStartDate(): Date {
        return dateOf(startPicker, startTime)
    }

    /** Shows the times as they will be saved, with the duration and the recurrence. */
    fun updatePreview() {
        // While a date field is empty the preview stays blank instead of failing.
        if (startPicker.dateTimeValue == null || endPicker.dateTimeValue == null) {
            previewLabel.text = ""
            return
        }
        val start = getStartDate()
        val end = dateOf(endPicker, endTime)
        val text = StringBuilder(formatDuration(start, end))
        if (recurrencePane.isRecurring) {
            val recurrence = recurrencePane.createParseRecurrence()
            text.append("\n").append(recurrence.getAsText(ConvertTranslations(), calendarData, true, bundle))
        }
        previewLabel.text = text.toString()
    }

    /**
     * Adds a row for an event task; with [focus] the new row gets the keyboard focus.
     */
    fun addTaskRow(focus: Boolean) {
        val check = CheckBox()
        val field = TextField()
        field.onKeyPressed = EnterKeyHandler(this)
        HBox.setHgrow(field, Priority.ALWAYS)
        val row = HBox(5.0, check, field)
        row.alignment = Pos.CENTER_LEFT
        val pair = Pair(check, field)
        row.children.add(Utils.minusButton {
            // Removes exactly this row's pair and row node, so other rows with the same text are
            // unaffected.
            taskRows.remove(pair)
            tasksBox.children.remove(row)
        })
        taskRows.add(pair)
        tasksBox.children.add(row)
        if (focus) {
            field.requestFocus()
        }
    }

    private fun showTemplates() {
        val menu = ContextMenu()
        for (template in TemplatesManager.getInstance().events) {
            val item = MenuItem(template.title)
            item.onAction = EventHandler {
                // The form is copied into the event first so that edits not yet saved survive; the
                // template then writes over the event, and the form is refilled from it.
                copyFormIntoEvent(event)
                template.writeDataIntoEvent(event, false, calendarData)
                titleField.text = event.title
                locationField.text = event.location
                descriptionArea.text = event.getCommentWithoutEventTasks(event.comment)
                allDayCheckBox.isSelected = event.isAllday
                setupTime(startPicker, startTime, event.startTime)
                setupTime(endPicker, endTime, event.endTime)
                calendarCombo.value = calendarData.getCalendarOf(event)
            }
            menu.items.add(item)
        }
        menu.show(buttonInsertTemplate, javafx.geometry.Side.BOTTOM, 0.0, 0.0)
    }

    /** Opens the location search; the location picked there goes into the location field. */
    private fun showLocationSearch() {
        DialogUtils.openDialog(bundle.getString("searchlocation"), "/com/prilelia/desktop/controller/locationsearch.fxml", layoutContext, { controller: LocationSearchDialog ->
            controller.locationSelectedListener = LocationSelectedListener { locationField.text = it }
        }, false, locationField.scene.window)
    }

    /**
     * Copies title, calendar, times, recurrence, location and description with the event tasks into the event.
     */
    open fun copyFormIntoEvent(e: Event) {
        e.title = titleField.text
        val calendar = calendarCombo.value
        if (calendar != null) {
            e.fkCalendar = calendar.pk
        }
        e.isAllday = allDayCheckBox.isSelected
        e.startTime = getStartDate()
        e.endTime = dateOf(endPicker, endTime)
        if (recurrencePane.isRecurring) {
            val recurrence = recurrencePane.createParseRecurrence()
            // The recurrence starts and ends with the times entered in the form.
            recurrence.startDateTime = e.startTime
            recurrence.endDateTime = e.endTime
            e.set_parsedRecurrence(recurrence)
            e.recurrence = recurrence.createRecurrenceString(e, calendarData)
        } else {
            // A non-recurring event has both the parsed and the stored recurrence cleared.
            e.set_parsedRecurrence(null)
            e.recurrence = null
        }
        e.location = locationField.text
        // The description replaces the comment; the task rows are then appended to it by
        // saveEventTasksIntoComment.
        e.comment = descriptionArea.text
        val flags = ArrayList<LabeledFlag>()
        for ((check, field) in taskRows) {
            flags.add(LabeledFlag(check.isSelected, field.text))
        }
        e.saveEventTasksIntoComment(flags)
        // Notifications are rebuilt from the rows; rows marked deleted are dropped.
        e.clearCustomerNotifications()
        for (row in notificationRows) {
            if (!row.isDeleted) {
                e.addCustomerNotification(row.content.getCustomerNotification())
            }
        }
    }

    /** Adds the reminders of the rows that were not deleted to the event. */
    fun saveReminders() {
        for (row in reminderRows) {
            row.saveChangesIntoEvent(event, calendarData)
        }
    }

    /** Replaces the attendees of the event with the ones entered. */
    fun saveAttendees() {
        // Iterates over a copy, because deleteAttendee changes the event's list.
        for (attendee in ArrayList(event.getAttendees(ConvertTranslations(), calendarData))) {
            event.deleteAttendee(attendee)
        }
        for (entry in attendeesControl.rows) {
            val text = entry.textField.text
            // Empty rows are ignored.
            if (StringUtils.isBlank(text)) {
                continue
            }
            // An existing attendee is reused; a picked contact sets address and name; free text of
            // the form "name <address>" is parsed, and text that is no valid address is kept as
            // the e-mail as typed.
            val attendee = entry.first ?: Attendee()
            if (entry.second != null) {
                attendee.email = entry.second.address
                attendee.value = entry.second.displayName
            } else if (entry.first == null) {
                try {
                    val address = InternetAddress(text)
                    attendee.email = address.address
                    attendee.value = address.personal
                } catch (ex: AddressException) {
                    attendee.email = text
                }
            }
            // The required or optional type is only set when one was chosen.
            if (entry.requiredType.get() != null) {
                attendee.setRelationSubTypeFromRequiredType(entry.requiredType.get())
            }
            event.addAttendee(attendee, ConvertTranslations(), calendarData)
        }
    }

    /** Removes the listeners this view registered on controls that outlive it. */
    fun unregisterListeners() {
        recurrenceUpdating = false
        recurrencePane.clearRecurrenceChangedListeners()
        startPicker.dateTimeValueProperty().removeListener(timeListener)
        endPicker.dateTimeValueProperty().removeListener(timeListener)
        startTime.valueProperty().removeListener(timeListener)
        endTime.valueProperty().removeListener(timeListener)
        allDayCheckBox.selectedProperty().removeListener(timeListener)
    }

    /** False while the start or end date field is empty. */
    fun hasDates() = startPicker.dateTimeValue != null && endPicker.dateTimeValue != null

    open fun onSave() {
        // Without both dates nothing is saved and the editor stays open.
        if (!hasDates()) {
            return
        }
        unregisterListeners()
        copyFormIntoEvent(event)
        // All reminders are removed first because saveReminders adds those of the rows again.
        event.removeAllReminders()
        saveReminders()
        saveAttendees()
        PropertyUtils.startBackgroundTask(HISTORY_TITLE, titleField.text)
        PropertyUtils.startBackgroundTask(HISTORY_LOCATION, locationField.text)
        // Marked for upload before saving, so the saved row carries the flag.
        event.setNeedsUpload(true)
        calendarData.saveEvent(event)
        // Set before the view is closed so that canBeClosed answers true without asking for
        // confirmation.
        skipConfirmation = true
        layoutContext.actions.updateViews()
        layoutContext.actions.editEvent(null)
        closeCallback?.run()
    }

    open fun onCancel() {
        unregisterListeners()
        skipConfirmation = true
        layoutContext.actions.editEvent(null)
        closeCallback?.run()
    }

    override fun canBeClosed(resultCallback: com.prilelia.desktop.foundation.ResultCallback<Boolean>) {
        if (skipConfirmation) {
            resultCallback.finished(true)
        } else {
            super.canBeClosed(resultCallback)
        }
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/vbox.fxml"
    }

    companion object {
        /** History categories of the entered titles and locations. */
        private const val HISTORY_TITLE = 0
        private const val HISTORY_LOCATION = 1
    }
}
