/*
 * Routes the actions that views trigger (selecting, editing and deleting events, tasks, contacts,
 * mail, navigation and sync) to the shared Controller and its calendarData. Event selection runs
 * from the select methods through updateSelection and selectEventFrom into showSelectedDetails or
 * a contact view, and every branch ends in controller.showDetailView. Event editing runs
 * editEventWithCallback, an optional Exchange meeting prompt, editEventAskRecurrence and
 * editEventOfType, then showEditView. Deletion runs deleteEvent, a confirmation dialog and
 * deleteEventOfType, then uploadChanges. State shared across calls is the popOver field, the
 * dateProperty handed to each DetailView and the selectedEvents list in calendarData. Most methods
 * dereference calendarData and resourceBundle with !!, so the controller must have set them before
 * any action is called.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.contacts.ContactEditCardDAVController
import com.prilelia.desktop.controller.contacts.ContactEditController
import com.prilelia.desktop.controller.contacts.ContactEditExchangeController
import com.prilelia.desktop.controller.settings.SettingsMailAccountsController
import com.prilelia.desktop.foundation.BackgroundJob
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.CalendarActionsManager.EventType
import com.prilelia.desktop.foundation.CalendarActionsManager.SettingsType
import com.prilelia.desktop.foundation.CalendarActionsManager.ViewType
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.CalendarViewTypes
import com.prilelia.desktop.foundation.AppThrowable
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ChangeNotifier2
import com.prilelia.desktop.foundation.DragPreview
import com.prilelia.desktop.foundation.ViewLifecycle
import com.prilelia.desktop.foundation.NewTaskData
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.TemplateApplier
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.TaskItem
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskUpdate
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Account.AccountType
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar.SubscribeICSSyncInterval
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.network.WebcalImporter
import com.prilelia.desktop.network.NewEventData
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.ReminderRegistry
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.PropertyUtils.EditListDefaultAlldayList
import com.prilelia.desktop.persistency.SelectionEntry
import com.prilelia.desktop.view.MultiselectCalendarView
import com.prilelia.desktop.view.VBoxSidebarView
import com.prilelia.desktop.view.DateListHolder
import com.prilelia.desktop.view.agenda.AgendaView
import com.prilelia.desktop.view.contacts.ContactDetailsView
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.day.DayView
import com.prilelia.desktop.view.detail.DetailView
import com.prilelia.desktop.view.edit.EditView
import com.prilelia.desktop.view.edit.ExchangeMeetingEditView
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.MailListView
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.desktop.view.month.MonthView
import com.prilelia.desktop.view.tasks.TaskEditView
import com.prilelia.desktop.view.week.WeekView
import com.prilelia.desktop.view.weekboxes.MultiWeekViewBoxes
import com.prilelia.desktop.view.weekboxes.WeekViewBoxes
import com.prilelia.desktop.view.weekboxes.WeekViewVerticalScrolling

import java.lang.ref.WeakReference
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.logging.Logger

import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.scene.layout.AnchorPane
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.Window

import javax.mail.internet.InternetAddress

import org.apache.commons.lang.StringUtils
import org.controlsfx.control.PopOver

/**
 * The implementation of the actions that can be executed from the views.
 */
internal class CalendarActionsImpl(
    private val controller: Controller
) : CalendarActionsManager {

    /**
     * The currently displayed PopOver.
     */
    private var popOver: PopOver? = null

    /**
     * The days visible in the current calendar view.
     */
    private val daysList: DateListHolder = DateListHolder()

    /**
     * The date property handed to the detail views.
     */
    private val dateProperty = SimpleObjectProperty(Date())

    /**
     * Handed out by selectedMailNotifier(); no code in this class fires it, so listeners depend on
     * whoever obtains it through that getter.
     */
    private val selectedMailHolder = ChangeNotifier2()

    /**
     * Handed out by mailListNotifier(); like selectedMailHolder, this class only exposes it and
     * never changes it.
     */
    private val mailListHolder = ChangeNotifier2()

    /**
     * Both gradient colors start as red and are exposed through startColorProperty() and
     * endColorProperty(), so any change made through one getter is seen by every other holder of
     * the same property.
     */
    private val startColor = SimpleObjectProperty(Color.RED)
    private val endColor = SimpleObjectProperty(Color.RED)

    /**
     * Primary and secondary text colors both start as black and are exposed through their property
     * getters.
     */
    private val textColor = SimpleObjectProperty(Color.BLACK)
    private val secondaryTextColor = SimpleObjectProperty(Color.BLACK)

    /**
     * Returns the same holder on every call, so callers can observe its dates list, which
     * updateVisibleDays refills in place.
     */
    override fun visibleDays(): DateListHolder {
        return daysList
    }

    /**
     * The nested runLater schedules the copy two passes later on the FX thread: the inner runnable
     * is queued only after everything already waiting and everything queued by the first pass has
     * run.
     */
    override fun updateVisibleDays() {
        Platform.runLater {
            Platform.runLater {
                // Copies the days from the first entry of currentlyVisibleCalendarViews only, so
                // that list must hold at least one view when the copy runs; setAll replaces the
                // dates rather than appending.
                controller.calendarActionsManager.visibleDays().dates.setAll(controller.currentlyVisibleCalendarViews[0].visibleDays)
            }
        }
    }

    /**
     * Replaces the selection and allows the detail view to jump straight into the editor when the
     * skip-detail setting is on.
     */
    override fun selectEvent(event: SimpleEvent?) {
        updateSelection(event, false, true)
    }

    /**
     * Replaces the selection but passes openEditor = false, so the detail view is shown even when
     * "detailskipdetailview" is enabled.
     */
    override fun selectEventWithoutEditing(event: SimpleEvent?) {
        updateSelection(event, false, false)
    }

    /**
     * With addToSelection true the event is appended, which usually grows the selection past one
     * and leads to the multi-event detail view.
     */
    override fun selectOrAddEvent(event: SimpleEvent?, addToSelection: Boolean) {
        updateSelection(event, addToSelection, true)
    }

    /**
     * Shows the detail view of an event.
     * @param event the event that should be shown
     * @param addToSelection add the event to the selected items instead of replacing them
     * @param openEditor immediately show the edit view if the setting to skip the detail view is enabled
     */
    private fun updateSelection(event: SimpleEvent?, addToSelection: Boolean, openEditor: Boolean) {
        // A null targetNode gives showDetailView no source node for its animation.
        selectEventFrom(event, addToSelection, openEditor, null)
    }

    /**
     * See method with the same arguments.
     * @param targetNode the node that should be the source of animations
     */
    override fun selectEventFrom(event: SimpleEvent?, addToSelection: Boolean, openEditor: Boolean, targetNode: Node?) {
        // A null event is the deselect case: it closes the detail pane and empties the selection.
        if (event != null) {
            // Contact events never enter selectedEvents; their contacts are resolved and shown in
            // contact detail views instead of an event DetailView.
            if (!event.isContact) {
                if (addToSelection) {
                    // The cast is needed because selectedEvents holds CalendarItem; setAll in the
                    // other branch drops any earlier selection, while add keeps it.
                    controller.calendarData!!.selectedEvents.add(event as CalendarItem)
                } else {
                    controller.calendarData!!.selectedEvents.setAll(event as CalendarItem)
                }
                showSelectedDetails(event, openEditor, targetNode)
            } else {
                // Exactly one contact gets a single ContactDetailsView; zero or several contacts
                // go into a VBoxSidebarView, which stays empty when the lookup returns nothing.
                val contactEventToContact = ContactManager.getContactsForEvent(event)
                if (contactEventToContact.size == 1) {
                    val detailView = ContactDetailsView(contactEventToContact[0], controller.appContext)
                    // Pinning all four edges at 0.0 makes the view fill the detail AnchorPane;
                    // every detail and edit view in this class is anchored the same way before it
                    // is shown.
                    AnchorPane.setLeftAnchor(detailView, 0.0)
                    AnchorPane.setTopAnchor(detailView, 0.0)
                    AnchorPane.setRightAnchor(detailView, 0.0)
                    AnchorPane.setBottomAnchor(detailView, 0.0)
                    controller.showDetailView(detailView, targetNode)
                } else {
                    val vboxSidebarView = VBoxSidebarView()
                    // One ContactDetailsView per contact is stacked in lookup order.
                    contactEventToContact.forEach { contact: Contact ->
                        vboxSidebarView.children.add(ContactDetailsView(contact, controller.appContext))
                    }
                    AnchorPane.setLeftAnchor(vboxSidebarView, 0.0)
                    AnchorPane.setTopAnchor(vboxSidebarView, 0.0)
                    AnchorPane.setRightAnchor(vboxSidebarView, 0.0)
                    AnchorPane.setBottomAnchor(vboxSidebarView, 0.0)
                    controller.showDetailView(vboxSidebarView, targetNode)
                }
            }
        } else {
            // closeDetails already calls leaveView on ViewLifecycle nodes and clears the
            // selection; the clearDetails after it also covers the case with no node.
            if (targetNode != null) {
                closeDetails(targetNode)
            }
            clearDetails()
        }
    }

    /**
     * Chooses the view by selection size: zero clears the pane, one builds a DetailView for the
     * given event, two or more build a MultiDetailView over the whole list. For example, selecting
     * a second event with addToSelection true makes the size 2 and shows MultiDetailView.
     */
    private fun showSelectedDetails(event: SimpleEvent, openEditor: Boolean, targetNode: Node?) {
        if (controller.calendarData!!.selectedEvents.size == 0) {
            if (targetNode != null) {
                closeDetails(targetNode)
            }
            clearDetails()
        } else if (controller.calendarData!!.selectedEvents.size == 1) {
            var detailView: DetailView? = null
            try {
                // The DetailView takes the detail pane's base color when a detail pane exists,
                // otherwise white, and shares dateProperty and controller.startDate with the rest
                // of the UI.
                detailView = DetailView(
                    event,
                    controller.appContext,
                    dateProperty,
                    if (controller.detailPane != null) controller.detailPane!!.baseSettings.color.value as Color else Color.WHITE,
                    controller.startDate
                )
            } catch (e: ParseException) {
                // A parse failure is printed and reported to the user through showErrorAlert.
                e.printStackTrace()
                controller.showErrorAlert(e)
            }
            AnchorPane.setLeftAnchor(detailView, 0.0)
            AnchorPane.setTopAnchor(detailView, 0.0)
            AnchorPane.setRightAnchor(detailView, 0.0)
            AnchorPane.setBottomAnchor(detailView, 0.0)
            controller.showDetailView(detailView, targetNode)
            // The editor opens at once only when the caller allows it and the
            // "detailskipdetailview" setting, false by default, is enabled.
            if (openEditor && PropertyUtils.getBooleanPropertyOrDefault("detailskipdetailview", false)) {
                detailView!!.onEdit()
            }
        } else {
            // The live selectedEvents list is passed rather than a snapshot of it.
            val detailView = MultiDetailView(controller.calendarData!!.selectedEvents, controller.appContext)
            AnchorPane.setLeftAnchor(detailView, 0.0)
            AnchorPane.setTopAnchor(detailView, 0.0)
            AnchorPane.setRightAnchor(detailView, 0.0)
            AnchorPane.setBottomAnchor(detailView, 0.0)
            controller.showDetailView(detailView, targetNode)
        }
    }

    /**
     * Hides the detail view first, then empties the selection and resets selectionEntry; the cast
     * picks the SelectionEntry-typed null for set().
     */
    private fun clearDetails() {
        controller.showDetailView(null, null)
        controller.calendarData!!.selectedEvents.clear()
        controller.calendarData!!.selectionEntry.set(null as SelectionEntry?)
    }

    /**
     * Same as editEventWithCallback with no callback and no source view.
     */
    override fun editEvent(event: Event?) {
        editEventWithCallback(event, null, null)
    }

    /**
     * A null event only closes the detail pane; a non-null event may first pass through the
     * Exchange meeting prompt and then the recurrence prompt.
     */
    override fun editEventWithCallback(event: Event?, callback: Runnable?, sourceView: DetailView?) {
        if (event != null) {
            // An event counts as read-only only when the value from getAccountOf is an Exchange
            // EWS account and the event is a meeting with a non-blank organizer that differs,
            // ignoring case, from that account's username. A meeting organized by the account
            // owner, or one with a blank organizer, is edited normally.
            val a = controller.calendarData!!.getAccountOf(event)

            // If this is true, the meeting has to be edited as an Outlook event and the user can only change some features
            val readOnlyExchangeEvent: Boolean = a != null && a.accountType === AccountType.EXCHANGE_EWS_CALENDAR && (event.isMeeting && StringUtils.isNotBlank(
                event.organizer
            ) && !StringUtils.equalsIgnoreCase(
                event.organizer,
                a.username
            ))
            // The diagnostic line is logged for every Exchange EWS event, whether or not it turned
            // out read-only.
            if (a != null && a.accountType === AccountType.EXCHANGE_EWS_CALENDAR) {
                Logger.getGlobal().info(
                    "readOnlyExchangeEvent: " + readOnlyExchangeEvent + " isMeeting: " + event.isMeeting + " Organizer: " + event.organizer + " User: " + a.username
                )
            }
            // The user picks limited or full editing. Closing the dialog returns early, and Cancel
            // matches neither button, so in both cases nothing opens.
            if (readOnlyExchangeEvent) {
                val alert = Alert(AlertType.CONFIRMATION)
                alert.title = controller.resourceBundle!!.getString("exchangemeeting")
                alert.headerText = controller.resourceBundle!!.getString("exchangemeetinghint")

                val limitedAttributes = ButtonType(controller.resourceBundle!!.getString("editlimitedattributes"))
                val allAttributes = ButtonType(controller.resourceBundle!!.getString("editallattributes"))
                alert.buttonTypes.setAll(limitedAttributes, allAttributes, ButtonType.CANCEL)
                val ret = alert.showAndWait()
                if (!ret.isPresent) {
                    return
                } else if (ret.get() === limitedAttributes) {
                    // Limited editing goes straight to ExchangeMeetingEditView and skips the
                    // recurrence scope question.
                    showExchangeMeetingEditView(event, callback)
                } else if (ret.get() === allAttributes) {
                    // Full editing still asks for the recurrence scope first.
                    editEventAskRecurrence(event, callback, sourceView)
                }
            } else {
                editEventAskRecurrence(event, callback, sourceView)
            }
        } else {
            controller.showDetailView(null, null)
        }
    }

    /**
     * A saved event that recurs, is a recurrence exception or is an unmodified custom occurrence
     * triggers a scope question; new events skip it. On this path the callback is not passed to
     * editEventOfType, and a closed or cancelled dialog opens nothing.
     */
    private fun editEventAskRecurrence(event: Event, callback: Runnable?, sourceView: DetailView?) {
        if ((event.isRecurring || event.isRecurrenceException || event.isUnmodifiedCustomOccurrence) && !event.isNew) {
            val alert = Alert(AlertType.CONFIRMATION)
            alert.title = controller.resourceBundle!!.getString("editEvent")
            alert.headerText = controller.resourceBundle!!.getString("editWhichEvent")

            val singleEvent = ButtonType(controller.resourceBundle!!.getString("thisevent"))
            val allEventsForward = ButtonType(controller.resourceBundle!!.getString("thisAndFuture"))
            val allEvents = ButtonType(controller.resourceBundle!!.getString("wholeSeries"))

            val cancel = ButtonType(controller.resourceBundle!!.getString("cancel"), ButtonData.CANCEL_CLOSE)
            alert.buttonTypes.setAll(singleEvent, allEventsForward, allEvents, cancel)

            val result = alert.showAndWait()
            if (result.isPresent) {
                if (result.get() === singleEvent) {
                    editEventOfType(event, EventType.SINGLE, sourceView)
                    return
                } else if (result.get() === allEventsForward) {
                    editEventOfType(event, EventType.THIS_FUTURE, sourceView)
                    return
                } else if (result.get() === allEvents) {
                    editEventOfType(event, EventType.WHOLE, sourceView)
                    return
                }
            }
        } else if (!event.isRecurrenceException) {
            // Reached for events that are new or not part of a series; a new event that is already
            // a recurrence exception opens no editor.
            showEditView(event, callback, sourceView)
        }
    }

    /**
     * Only weak references are kept, so a discarded MailListView can be collected;
     * deselectOtherMailLists skips references that have been cleared.
     */
    override fun registerMailListView(view: MailListView) {
        controller.mailListViews.add(WeakReference(view))
    }

    /**
     * First resolves which Event object is edited, then opens the editor according to scope. A
     * ParseException while resolving is printed and leaves eventToEdit as the clicked occurrence.
     */
    override fun editEventOfType(event: Event, type: EventType, sourceView: DetailView?) {
        var eventToEdit = event
        if (type === EventType.WHOLE) {
            // For the whole series, an exception is traced back to its original event through its
            // calendar and account, while any other occurrence goes through resolveRecurringEvent.
            if (event.isRecurrenceException) {
                try {
                    eventToEdit = controller.calendarData!!
                        .findOriginalEvent(
                            event,
                            controller.calendarData!!.getCalendarOf(event as SimpleEvent),
                            controller.calendarData!!.getAccountOf(event)
                        )
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            } else {
                try {
                    eventToEdit = controller.calendarData!!.resolveRecurringEvent(event)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
        }
        // An unmodified custom occurrence is replaced by the event loaded from its fkOrigEvent
        // primary key, overriding the resolution above.
        if (type === EventType.WHOLE && event.isUnmodifiedCustomOccurrence) {
            eventToEdit = controller.calendarData!!.getEventByPk(event.fkOrigEvent)
        }
        // A single-occurrence edit always ends as a recurrence exception: a series event is
        // converted through createRecurrenceException at the occurrence's start, and an unmodified
        // custom occurrence gets origStartTime set to that start.
        if (type == EventType.SINGLE) {
            if (!eventToEdit.isRecurrenceException) {
                // Convert an event into a recurrence exception
                eventToEdit = Event.createRecurrenceException(
                    eventToEdit,
                    event.startTime,
                    controller.calendarData!!,
                    ConvertTranslations()
                )
            } else if (eventToEdit.isUnmodifiedCustomOccurrence) {
                // If we create an exception of an unmodified occurrence, the origStartTime has to be set now
                eventToEdit.origStartTime = event.startTime
            }

            // The editor then shows the clicked occurrence's own start and end, not those of the
            // series.
            eventToEdit.startTime = event.startTime
            eventToEdit.endTime = event.endTime
            showEditView(eventToEdit, null, sourceView)
        } else if (type == EventType.THIS_FUTURE) {
            // "This and future" splits the series. A clone of the occurrence becomes a new series
            // that starts here, and the callback given to the editor later ends the original
            // series at untilDate.
            val orig = eventToEdit

            var rruleorig: Event? = null
            var isinstance = false
            var origTime: Date? = null
            // When the occurrence is an exception, origTime is the start of the series slot it
            // replaced, and that time, not its possibly moved startTime, decides where the
            // original series ends.
            isinstance = eventToEdit.isRecurrenceException
            origTime = eventToEdit.origStartTime

            try {
                // For an exception, the original is found and reloaded by primary key with its
                // recurrence; if no original is found, editing stops without opening anything.
                if (isinstance) {
                    rruleorig =
                        controller.calendarData!!
                            .findOriginalEvent(
                                orig,
                                controller.calendarData!!.getCalendarOf(orig as SimpleEvent),
                                controller.calendarData!!.getAccountOf(orig)
                            )
                    if (rruleorig == null) {
                        return
                    }
                    rruleorig = controller.calendarData!!.loadEventWithRecurrence((rruleorig as SimpleEvent).pk)
                } else {
                    // For a plain occurrence, the series comes from resolveRecurringEvent on the
                    // clicked event.
                    rruleorig = controller.calendarData!!.resolveRecurringEvent(event)
                }
            } catch (e: ParseException) {
                e.printStackTrace()
                e.printStackTrace()
            }

            // Copy normal event data from original event
            val rruleclone = Event.eventInitWithUserDataOfEvent(orig, ConvertTranslations(), controller.calendarData!!)
            // A clone of an exception is detached from the original series by clearing its
            // original-event links and takes the series' recurrence string instead.
            if (isinstance) {
                rruleclone.fkOrigEvent = 0
                rruleclone.fkOrigEventID = null
                rruleclone.origStartTime = null
                rruleclone.recurrence = rruleorig!!.recurrence
            }
            try {
                // The parsed rule is cloned so changes to the new series do not touch the
                // original's object; a positive count limit is reset to 0.
                rruleclone.set_parsedRecurrence(rruleorig!!.get_parsedRecurrence().clone() as ParsedRecurrence)
                if (rruleclone.get_parsedRecurrence().countlimit > 0) {
                    rruleclone.get_parsedRecurrence().countlimit = 0
                }
            } catch (e: CloneNotSupportedException) {
                e.printStackTrace()
            }

            // untilDate is set to midnight of the occurrence day when the start has a time of day,
            // otherwise to midnight of the day before. A start at 10:30 on the 12th goes +1 day to
            // the 13th, −1 day to the 12th, and is cleared to 00:00 on the 12th; a start at
            // exactly 00:00 on the 12th becomes 00:00 on the 11th.
            val untilDate = controller.calendarData!!.calendar
            untilDate.time = if (isinstance) origTime else orig.startTime

            if (untilDate[Calendar.HOUR_OF_DAY] != 0 || untilDate[Calendar.MINUTE] != 0) {
                // Add one day so that we can subtract one day below
                untilDate.add(Calendar.DATE, 1)
            }
            // Subtract one day so that the last recurrence is the day before the occurrence time of this event (instance or event)
            untilDate.add(Calendar.DATE, -1)
            DateUtils.clearTimeOfDay(untilDate)

            // The new series' times and its parsed rule's start and end are aligned with the
            // occurrence, so it starts where the split happens.
            rruleclone.startTime = orig.startTime
            rruleclone.endTime = orig.endTime
            rruleclone.get_parsedRecurrence().setStartDateTime(orig.startTime)
            rruleclone.get_parsedRecurrence().setEndDateTime(orig.endTime)
            // A non-null val is captured so the callback keeps the series resolved here.
            val rruleorigfinal = rruleorig!!
            // The original series is rewritten only inside this callback handed to EditView, not
            // when the editor opens.
            showEditView(rruleclone, Runnable {
                // Ends the original series at untilDate as a date without time and drops any
                // count, then rebuilds the recurrence string from the updated rule, marks it for
                // upload and saves it.
                rruleorigfinal.get_parsedRecurrence().setUntilDatetime(untilDate.time)
                rruleorigfinal.get_parsedRecurrence().isUntilHasTime = false
                rruleorigfinal.get_parsedRecurrence().countlimit = 0
                rruleorigfinal.recurrence =
                    rruleorigfinal.get_parsedRecurrence().createRecurrenceString(rruleorigfinal, controller.calendarData!!)
                rruleorigfinal.setNeedsUpload(true)
                controller.calendarData!!.saveEvent(rruleorigfinal)
            }, sourceView)
        } else if (type === EventType.WHOLE) {
            // The whole-series edit opens the event resolved above, which may be the series or the
            // original of an exception.
            showEditView(eventToEdit, null, sourceView)
        }
    }

    /**
     * Brings the main window forward before showing the editor; sourceView is passed to
     * showDetailView as the animation source.
     */
    private fun showEditView(event: Event, callback: Runnable?, sourceView: DetailView?) {
        bringToFront()
        val detailView = EditView(event, controller.appContext, callback)
        AnchorPane.setLeftAnchor(detailView, 0.0)
        AnchorPane.setTopAnchor(detailView, 0.0)
        AnchorPane.setRightAnchor(detailView, 0.0)
        AnchorPane.setBottomAnchor(detailView, 0.0)
        controller.showDetailView(detailView, sourceView)
    }

    /**
     * Unlike showEditView, the Exchange meeting editor is always shown with no source node.
     */
    private fun showExchangeMeetingEditView(event: Event, callback: Runnable?) {
        bringToFront()
        val exchangeMeetingEditView = ExchangeMeetingEditView(event, controller.appContext, callback)

        AnchorPane.setLeftAnchor(exchangeMeetingEditView, 0.0)
        AnchorPane.setTopAnchor(exchangeMeetingEditView, 0.0)
        AnchorPane.setRightAnchor(exchangeMeetingEditView, 0.0)
        AnchorPane.setBottomAnchor(exchangeMeetingEditView, 0.0)
        controller.showDetailView(exchangeMeetingEditView, null)
    }

    /**
     * Shows the tray's main window when it is hidden, otherwise requests focus on the primary
     * stage; activateWindow runs in both cases, and both static references must be set.
     */
    override fun bringToFront() {
        if (!Controller.myTrayIcon!!.mainWindow.isShowing()) {
            Controller.myTrayIcon!!.mainWindow.show()
        } else {
            Controller.primaryStage!!.requestFocus()
        }
        controller.activateWindow()
    }

    /**
     * A null task closes the detail pane instead of opening an editor.
     */
    override fun editTask(ltask: GTasksTask?, callback: Runnable?) {
        if (ltask != null) {
            val detailView = TaskEditView(ltask, controller.appContext, callback)
            AnchorPane.setLeftAnchor(detailView, 0.0)
            AnchorPane.setTopAnchor(detailView, 0.0)
            AnchorPane.setRightAnchor(detailView, 0.0)
            AnchorPane.setBottomAnchor(detailView, 0.0)
            controller.showDetailView(detailView, null)
        } else {
            controller.showDetailView(null, null)
        }
    }

    /**
     * Starts an upload-only sync, then refreshes the calendar data through calendarUpdater; every
     * delete and immediate-save path in this class ends here.
     */
    override fun uploadChanges() {
        ConvertTranslations()
        controller.syncManager!!.syncUploadOnly()
        controller.calendarUpdater.update()
    }

    override fun uploadTasks() {
        controller.runUploadTasks()
    }

    /**
     * Recurring events ask for the delete scope. onReload runs after any answer in that dialog,
     * including Cancel, because it follows the scope checks. A non-recurring event is deleted, the
     * days are refreshed, changes are uploaded and onReload runs, all inside the confirmDelete
     * callback.
     */
    override fun deleteEvent(event: Event, parentWindow: Window?, onReload: Runnable?) {
        if (event.isRecurring) {
            val singleEvent = ButtonType(controller.resourceBundle!!.getString("recurrenceDeleteChoices_single"))
            val allEventsForward = ButtonType(controller.resourceBundle!!.getString("recurrenceDeleteChoices_thisfuture"))
            val allEvents = ButtonType(controller.resourceBundle!!.getString("recurrenceDeleteChoices_whole"))
            val cancel = ButtonType(controller.resourceBundle!!.getString("cancel"), ButtonData.CANCEL_CLOSE)

            // Buttons are compared by identity (===), so the ButtonType instances created here
            // must be the ones passed in buttonList.
            DialogUtils.confirmDeleteRecurring(event, controller.calendarActionsManager,
                controller.appContext, { result: ButtonType? ->
                    if (result === singleEvent) {
                        deleteEventOfType(event, EventType.SINGLE)
                    } else if (result === allEventsForward) {
                        deleteEventOfType(event, EventType.THIS_FUTURE)
                    } else if (result === allEvents) {
                        deleteEventOfType(event, EventType.WHOLE)
                    }
                    if (onReload != null) {
                        onReload.run()
                    }
                },
                DialogUtils.buttonList(arrayOf<ButtonType>(singleEvent, allEventsForward, allEvents, cancel)),
                parentWindow
            )
        } else {
            DialogUtils.confirmDelete(event, controller.calendarActionsManager, controller.appContext, {
                controller.calendarData!!.deleteEvent(event)

                controller.calendarData!!.notifyDaysChanged()
                uploadChanges()
                if (onReload != null) {
                    onReload.run()
                }
            }, parentWindow)
        }
    }

    /**
     * Applies one of the three delete scopes. Only the single-occurrence branch catches
     * AppThrowable and shows it in an alert, and it does not call notifyDaysChanged itself.
     */
    override fun deleteEventOfType(event: Event, type: EventType) {
        if (type == EventType.SINGLE) {
            try {
                controller.calendarData!!.deleteSingleEvent(event, true, true)
                uploadChanges()
            } catch (e: AppThrowable) {
                e.printStackTrace()
                controller.showErrorAlert(e)
            }
        } else if (type == EventType.THIS_FUTURE) {
            // "This and future" keeps the event and cuts its rule short instead of deleting it. If
            // adjustDate gives 00:00 on the 12th for a 10:30 start, until becomes 23:59:59 on the
            // 11th; an all-day event, or one whose start equals the adjusted value, gets until one
            // day earlier through addDays(-1).
            val rpc = event.get_parsedRecurrence()
            val untilDate = controller.calendarData!!.adjustDate(event.startTime)

            val until: Date
            if (event.isAllday || event.startTime == untilDate) {
                // All-day events and events starting at midnight end on the previous day
                until = controller.calendarData!!.addDays(-1, untilDate)
            } else {
                // Timed events end one second before the start of their day
                val newEnd = controller.calendarData!!.calendar
                newEnd.time = untilDate
                newEnd.add(Calendar.MILLISECOND, -1000)
                until = newEnd.time
            }
            // The rule is stored date-only with no count limit.
            rpc.setUntilDatetime(until)
            rpc.isUntilHasTime = false
            rpc.countlimit = 0
            // The event's times are reset to the parsed rule's start and end, so the saved record
            // describes the series' first occurrence rather than the one that was clicked.
            event.startTime = rpc.startDateTime
            event.endTime = rpc.endDateTime
            // Rebuilds the recurrence string from the changed rule, marks the event for upload,
            // saves it, refreshes the days and uploads.
            event.recurrence = rpc.createRecurrenceString(event, controller.calendarData!!)
            event.setNeedsUpload(true)
            controller.calendarData!!.saveEvent(event)

            controller.calendarData!!.notifyDaysChanged()
            uploadChanges()
        } else if (type == EventType.WHOLE) {
            // The whole series is deleted through the event passed in; unlike editEventOfType, no
            // original event is looked up first.
            controller.calendarData!!.deleteEvent(event)

            controller.calendarData!!.notifyDaysChanged()
            uploadChanges()
        }
    }

    /**
     * Builds a task with defaults and hands it to the task editor without saving it. The
     * "tasksdefaultpriority" setting is applied only when it is above 0.
     */
    override fun newTask(listNoDefault: GTasksList?, date: Date?) {
        val task = GTasksTask()

        val defaultPriorityO = PropertyUtils.getIntegerProperty("tasksdefaultpriority", 0)
        val defaultPriority = defaultPriorityO!!.toInt()
        if (defaultPriority > 0) {
            task.setPriority(defaultPriorityO)
        }

        // Without an explicit list, the "tasksdefaultlist" id is used; if it matches no list and
        // at least one list exists, the first list's pk takes its place, and with no lists the
        // stored id is kept.
        if (listNoDefault == null) {
            var defaultTaskListId: Int
            defaultTaskListId = PropertyUtils.getIntegerProperty("tasksdefaultlist", -1)

            if (controller.calendarData!!.networkService.getTasksList(defaultTaskListId) == null && controller.calendarData!!.networkService.taskLists.size > 0) {
                defaultTaskListId = (controller.calendarData!!.networkService.taskLists[0] as TaskList).pk
            }
            task.setFkTasksList(defaultTaskListId, controller.calendarData!!.networkService.getTasksList(defaultTaskListId))
        } else {
            task.setFkTasksList(listNoDefault.pk, listNoDefault)
        }
        if (date != null) {
            task.setDueDate(date)
        }

        // Goes through the manager interface, so a null list or task would close the detail pane
        // instead.
        controller.calendarActionsManager.editTask(task, null)
    }

    /**
     * Deletes the task, starts the task upload, then notifies task listeners with a DELETE update
     * carrying the due date in the calendar's time zone.
     */
    override fun deleteTask(task: GTasksTask) {
        controller.calendarData!!.networkService.deleteTask(task)
        controller.runUploadTasks()

        val tasksHandler = controller.calendarData!!.networkService
        ConvertTranslations()
        tasksHandler.onTasksUpdated(
            *arrayOf(
                TaskUpdate(
                    com.prilelia.desktop.model.TaskUpdate.Type.DELETE,
                    task,
                    task.getDueDateAsDate(controller.calendarData!!.timeZone)
                )
            )
        )
    }

    /**
     * onlyIfVisible = true brings the window to the front; the date is always adjusted and written
     * to controller.startDate.
     */
    override fun showDate(date: Date?, onlyIfVisible: Boolean) {
        if (onlyIfVisible) {
            bringToFront()
        }

        controller.startDate.value = controller.calendarData!!.adjustDate(date)
    }

    override fun showTasksView() {
        controller.onTasksView(controller.tasksButton!!)
    }

    /**
     * onlyIfVisible is ignored and showDate is called with false, so jumping never brings the
     * window forward; the date passes through adjustDate both here and in showDate.
     */
    override fun jumpToDate(date: Date?, onlyIfVisible: Boolean) {
        val newStart = controller.calendarData!!.adjustDate(date)
        showDate(newStart, false)
    }

    override fun syncAll(ask: Boolean, syncType: SyncType) {
        controller.onSyncAll(ask, syncType)
    }

    /**
     * Appends the task after the list's current last task by setting prevTaskPk; with an empty
     * list prevTaskPk is left unchanged. It is added to the in-memory list before being saved.
     */
    override fun addTask(task: GTasksTask) {
        task.setNeedsUpload(true)
        val taskList = controller.calendarData!!.networkService.getTasksList(task.fkTasksList)
        if (taskList.tasks.size > 0) {
            task.prevTaskPk = (taskList.tasks[taskList.tasks.size - 1] as TaskItem).pk
        }
        taskList.addTask(task)
        controller.calendarData!!.networkService.saveTask(task)

        // The task's list must resolve to an account; the upload and the ADD notification happen
        // only when that account type requires an upload after save.
        val tasksAccount = controller.calendarData!!.networkService.getAccountByPk(task.get_thistaskslist()!!.fkAccount)
        if (tasksAccount!!.accountType.isNeedsToRunUploadAfterSave) {
            controller.runUploadTasks()

            val tasksHandler = controller.calendarData!!.networkService
            ConvertTranslations()
            tasksHandler.onTasksUpdated(
                *arrayOf(
                    TaskUpdate(
                        com.prilelia.desktop.model.TaskUpdate.Type.ADD,
                        task,
                        task.getDueDateAsDate(controller.calendarData!!.timeZone)
                    )
                )
            )
        }
    }

    /**
     * Switches view only when no visible calendar view matches the requested type, then always
     * shows the date with the window brought forward. WEEKBOXES is matched by any of three
     * week-box classes, and types without a switch branch, such as YEAR, only move the date.
     */
    override fun showDateInView(start: Date?, type: ViewType) {
        var containsView = false
        for (view in controller.currentlyVisibleCalendarViews) {
            if (view is DayView && type === ViewType.DAY ||
                view is WeekView && type === ViewType.WEEK ||
                view is WeekViewVerticalScrolling && type === ViewType.WEEKBOXES ||
                view is WeekViewBoxes && type === ViewType.WEEKBOXES ||
                view is MultiWeekViewBoxes && type === ViewType.WEEKBOXES ||
                view is MonthView && type === ViewType.MONTH ||
                view is AgendaView && type === ViewType.AGENDA
            ) {
                containsView = true
                break
            }
        }
        if (!containsView) {
            when (type) {
                ViewType.DAY -> controller.onDayView(controller.dayButton!!)
                ViewType.WEEK -> controller.onWeekView(controller.weekButton!!)
                ViewType.WEEKBOXES -> controller.onWeekViewBoxes(controller.weekBoxesButton)
                ViewType.MONTH -> controller.onMonthView(controller.monthButton!!)
                ViewType.AGENDA -> controller.onAgendaView(controller.agendaButton!!)
                else -> {
                }
            }
        }
        showDate(start, true)
    }

    /**
     * Start is the given start date or the start of today. End is start plus the
     * "editdefaultduration" setting in minutes (60 by default); for a 09:00 start and a setting of
     * 30, that adds 30·60·1000 = 1,800,000 ms, giving 09:30, and the 1000L keeps the product a
     * Long.
     */
    override fun createEvent(colVal: DragPreview?, data: NewEventData) {
        val event = Event()
        if (data.startDate != null) {
            event.startTime = data.startDate!!
            event.endTime =
                Date(data.startDate!!.time + PropertyUtils.getIntegerProperty("editdefaultduration", 60)!! * 60 * 1000L)
        } else {
            event.startTime = controller.calendarData!!.startOfDayCalendar(controller.calendarData!!.now)
            event.endTime =
                Date(event.startTime.time + PropertyUtils.getIntegerProperty("editdefaultduration", 60)!! * 60 * 1000L)
        }
        // An explicit end date always overrides the computed default end.
        if (data.endDate != null) {
            event.endTime = data.endDate!!
        }
        var allday = data.allDay
        // The "editdefallday" setting can force all-day or timed events regardless of data.allDay;
        // any other value keeps the caller's choice.
        val defaultAllday = PropertyUtils.getEnumPropertyOrDefault(EditListDefaultAlldayList.values(), "editdefallday", 0)
        if (defaultAllday === EditListDefaultAlldayList.ALWAYS_ALL_DAY) {
            allday = true
        }
        if (defaultAllday === EditListDefaultAlldayList.ALWAYS_TIMED) {
            allday = false
        }
        // All-day events pass both times through adjustDate.
        if (allday) {
            event.startTime = controller.calendarData!!.adjustDate(event.startTime)
            event.endTime = controller.calendarData!!.adjustDate(event.endTime)
        }
        event.setAllday(allday)
        event.title = data.title
        event.location = data.location
        event.comment = data.note
        // New events always go to the default edit calendar.
        event.setFkCalendar(controller.calendarData!!.defaultEditCalendar.pk)

        // Every reminder registered in ReminderRegistry is added to the event through
        // reminderInitWithReminder.
        for (reminder in ReminderRegistry.getInstance().reminders) {
            event.addReminder(
                Reminder.reminderInitWithReminder(reminder),
                ConvertTranslations(),
                controller.calendarData!!
            )
        }

        // A drag preview, when present, applies its own values to the event, honoring
        // data.keepTimes.
        if (colVal != null) {
            colVal.applyToEvent(event, controller.resourceBundle!!, data.keepTimes)
        }

        // A template drop with "tmplinsim" enabled saves the event at once, selects it without
        // opening the editor and uploads; otherwise the editor opens with data.callback.
        if (colVal is TemplateApplier && PropertyUtils.getBooleanPropertyOrDefault("tmplinsim", false)) {
            controller.calendarData!!.saveEvent(event)
            controller.appContext.actions.selectEventWithoutEditing(event)
            uploadChanges()
        } else {
            val callback = data.callback
            editEventWithCallback(event, callback, null)
        }

        // "editjumpselday" is true by default; when it is on, the view jumps to the new event's
        // start in both branches above.
        if (PropertyUtils.getBooleanPropertyOrDefault("editjumpselday", true)) {
            controller.calendarActionsManager.jumpToDate(event.startTime, false)
        }
    }

    /**
     * Uses the same default-list fallback as newTask but applies no default priority, and passes
     * the caller's callback to the editor.
     */
    override fun createTask(task: NewTaskData) {
        val ltask = GTasksTask()
        ltask.setName(task.name)
        ltask.setNote(task.note)

        var defaultTaskListId: Int
        defaultTaskListId = PropertyUtils.getIntegerProperty("tasksdefaultlist", -1)

        if (controller.calendarData!!.networkService.getTasksList(defaultTaskListId) == null && controller.calendarData!!.networkService.taskLists.size > 0) {
            defaultTaskListId = (controller.calendarData!!.networkService.taskLists[0] as TaskList).pk
        }
        ltask.setFkTasksList(defaultTaskListId, controller.calendarData!!.networkService.getTasksList(defaultTaskListId))

        if (task.dueDate != null) {
            ltask.setDueDate(task.dueDate!!)
        }
        controller.calendarActionsManager.editTask(ltask, task.callback)
    }

    /**
     * Both navigation actions call the controller's toolbar handlers with a null event argument.
     */
    override fun showPrevious() {
        controller.onPrev(null)
    }

    override fun showNext() {
        controller.onNext(null)
    }

    /**
     * The same dateProperty instance is passed to every DetailView created in showSelectedDetails.
     */
    override fun currentDateProperty(): ObjectProperty<Date> {
        return dateProperty
    }

    override fun selectedMailNotifier(): ChangeNotifier2 {
        return selectedMailHolder
    }

    override fun mailListNotifier(): ChangeNotifier2 {
        return mailListHolder
    }

    /**
     * Selects the thread on the FX thread when it differs from the current one; that deferred
     * block reads the first message, so email must be non-null with at least one message. Other
     * mail lists are then deselected. If withMenuEmails is set and the email button is off,
     * "emailaction" picks the display: 0 switches to the email view, 2 shows it in the detail
     * pane, and any other value uses a pop-over.
     */
    override fun openMailThread(email: MailThread2?, mailsListView: MailListView?, withMenuEmails: Boolean) {
        println("openMailThread $email")

        if (controller.selectedMail.get() == null || controller.selectedMail.get() != email) {
            Platform.runLater {
                println("Selecting email " + (email!!.messages[0] as MailMessage).subject)
                controller.selectedMail.set(email)
            }
        }
        deselectOtherMailLists(mailsListView)
        if (withMenuEmails && !controller.emailButton!!.isSelected()) {
            val action = PropertyUtils.getIntegerProperty("emailaction", 0)

            if (action == 0) {
                controller.onEmailView(controller.emailButton!!)
            } else if (action == 2) {
                val emailView = EmailView(
                    controller.appContext,
                    SimpleObjectProperty(email),
                    EmailView.DisplayMode.DEFAULT,
                    !controller.isEmailViewOpen()
                )
                DialogUtils.anchorToParent(emailView)
                controller.showDetailView(emailView, null)
            } else {
                // A detached or hidden pop-over is discarded so a fresh one is created below
                // rather than reused.
                if (popOver != null && (popOver!!.isDetached || !popOver!!.isShowing)) {
                    popOver = null
                }
                val emailView = EmailView(
                    controller.appContext,
                    SimpleObjectProperty(email),
                    EmailView.DisplayMode.ONLY_EMAIL,
                    false
                )
                // When the view's thread value becomes null, the current pop-over is hidden and
                // forgotten, so the next call creates a new one.
                emailView.emailThreadListener.addListener { values ->
                    if (values[0] == null) {
                        popOver!!.hide()
                        popOver = null
                    }
                }
                // An open pop-over is reused by swapping its content; otherwise a new one is
                // anchored to the mail list, owned by the email button's window, closes on Escape
                // and does not animate.
                if (popOver == null) {
                    popOver =
                        DialogUtils.createPopOver(emailView, mailsListView, controller.emailButton!!.getScene().window)
                    popOver!!.isHideOnEscape = true
                    popOver!!.isAnimated = false
                    popOver!!.show(mailsListView)
                } else {
                    popOver!!.contentNode = emailView
                }
            }
        }
    }

    override fun updateEmails() {
        controller.updateEmails()
    }

    /**
     * For the all-contacts group with more than one contact-syncing account, the user picks the
     * account; otherwise the account comes from the group, or from the first syncing account when
     * the group is all-contacts.
     */
    override fun newContact(group: ContactGroup, defaultEmailToAdd: InternetAddress?) {
        if (group === ContactManager.getInstance()!!.allContactsGroup && AccountManager.getInstance(controller.resourceBundle!!).accounts.filtered { obj: Account -> obj.isSyncContacts }.size > 1) {
            val accountsFilteredList = AccountManager.getInstance(controller.resourceBundle!!).accounts.filtered { obj: Account -> obj.isSyncContacts }
            // The chosen index maps back into accountsFilteredList, because the option names are
            // built from that same list in the same order.
            DialogUtils.showOptionDialog(OptionSelectionListener { index: Int ->
                val newContact = Contact()
                newContact.fkAccount = accountsFilteredList[index].pk

                val contactWithSubobjects = ContactDetails(newContact)
                if (defaultEmailToAdd != null) {
                    fillFromAddress(contactWithSubobjects, defaultEmailToAdd)
                }
                openContactEditor(contactWithSubobjects, controller.resourceBundle!!.getString("newcontact"))
            }, *accountsFilteredList.stream().map { account: Account -> account.displayName }.toArray { size -> arrayOfNulls<String>(size) })
        } else {
            val newContact = Contact()
            val contactWithSubobjects = ContactDetails(newContact)
            if (defaultEmailToAdd != null) {
                fillFromAddress(contactWithSubobjects, defaultEmailToAdd)
            }
            // Creating from the all-contacts group needs at least one syncing account, since
            // findFirst().get() would fail otherwise; a specific group is added to the contact's
            // groups and supplies the account.
            if (group === ContactManager.getInstance()!!.allContactsGroup) {
                val accounts = AccountManager.getInstance(controller.resourceBundle!!)
                newContact.fkAccount = accounts.accounts.stream()
                    .filter(
                        Account::isSyncContacts
                    ).findFirst().get().pk
            } else {
                (contactWithSubobjects.groups as MutableList).add(group)
                newContact.fkAccount = group.fkAccount
            }
            openContactEditor(contactWithSubobjects, controller.resourceBundle!!.getString("newcontact"))
        }
    }

    /**
     * The display name is the address's personal part as is, while given, middle and family names
     * come from splitting it and are trimmed; the bare address is added as a new ContactEmail.
     */
    private fun fillFromAddress(contactWithSubobjects: ContactDetails, defaultEmailToAdd: InternetAddress) {
        val contact = contactWithSubobjects.contact
        val components = AppUtils.splitPersonName(defaultEmailToAdd.personal)
        contact.displayName = defaultEmailToAdd.personal
        contact.givenName = StringUtils.trim(components.firstname)
        contact.additionalName = StringUtils.trim(components.middlename)
        contact.familyName = StringUtils.trim(components.lastname)

        val contactEmail = ContactEmail()
        contactEmail.address = defaultEmailToAdd.address
        (contactWithSubobjects.emails as MutableList).add(contactEmail)
    }

    /**
     * Uses the contact's display name as the editor dialog title.
     */
    override fun editContact(contactWithSubobjects: ContactDetails) {
        openContactEditor(contactWithSubobjects, contactWithSubobjects.contact.displayName)
    }


    /**
     * Picks the editor by account type: no account or a Google account opens the generic editor,
     * Exchange EWS and CardDAV get their own. Other account types open nothing. Each callback
     * casts the loaded FXML controller to the matching class; its parameter shadows the controller
     * field.
     */
    private fun openContactEditor(contactWithSubobjects: ContactDetails, title: String) {
        val contactsRW = controller.calendarData!!

        val account = contactsRW.getAccountByPk(contactWithSubobjects.contact.fkAccount)
        if (account == null || account.accountType === AccountType.GOOGLE_CALENDAR) {
            val contactEditView: String =
                "/com/prilelia/desktop/controller/contactedit.fxml"
            DialogUtils.openDialog(title, contactEditView, controller.appContext,
                { controller: Any ->
                    val contactz = controller as ContactEditController
                    contactz.setContactWithSubobjects(contactWithSubobjects)
                },
                false
            )
        } else if (account.accountType === AccountType.EXCHANGE_EWS_CALENDAR) {
            val contactEditView: String =
                "/com/prilelia/desktop/controller/contacteditexchange.fxml"
            DialogUtils.openDialog(title, contactEditView, controller.appContext,
                { controller: Any ->
                    val contactz = controller as ContactEditExchangeController
                    contactz.setContactWithSubobjects(contactWithSubobjects)
                },
                false
            )
        } else if (account.accountType === AccountType.CARDDAV_CALENDAR) {
            val contactEditView: String =
                "/com/prilelia/desktop/controller/contacteditcarddav.fxml"
            DialogUtils.openDialog(title, contactEditView, controller.appContext,
                { controller: Any ->
                    val contactz = controller as ContactEditCardDAVController
                    contactz.setContactWithSubobjects(contactWithSubobjects)
                },
                false
            )
        }
    }

    /**
     * An empty list does nothing. After confirmation with the Delete button, each contact is
     * marked deleted and for upload and saved to the contact cache, and a single contact sync
     * follows.
     */
    override fun deleteContacts(contacts: ObservableList<Contact>) {
        if (contacts.size > 0) {
            val delete = ButtonType(controller.resourceBundle!!.getString("delete"))
            val alert = Alert(
                AlertType.CONFIRMATION,
                controller.resourceBundle!!.getString("reallydeletecontacts") + " " + AppUtils.joinContactNames(contacts),
                ButtonType.CANCEL,
                delete
            )

            val result = alert.showAndWait()
            if (result.isPresent && result.get() === delete) {
                contacts.forEach { it: Contact ->
                    it.needsUpload = true
                    it.deleted = true
                    ContactManager.getInstance()!!.contactCache.saveContact(it)
                }
                syncContacts()
            }
        }
    }

    override fun syncContacts() {
        controller.onSyncContacts(false)
    }


    /**
     * Runs on the FX thread; a null account is ignored, and the calendar view pane's window owns
     * the edit dialog.
     */
    override fun editMailAccount(mailAccount: MailAccount?) {
        DialogUtils.runOnFxThread(Runnable {
            if (mailAccount != null) {
                SettingsMailAccountsController.onEditAccount(mailAccount, controller.appContext, controller.calendarviewpane!!.scene.window)
            }
        })
    }

    /**
     * Subscribes with a midnight sync interval, passing a new, empty Account and Calendar for the
     * importer.
     */
    override fun subscribeIcs(url: String) {
        WebcalImporter.importWebcal(
            url, null, null, url, SubscribeICSSyncInterval.MIDNIGHT, controller.calendarData!!,
            Account(), com.prilelia.desktop.model.db.Calendar(), controller.resourceBundle!!
        )
    }

    /**
     * The string parameter is passed on as the second argument of importFromUrl.
     */
    override fun importIcs(account: String) {
        WebcalImporter.importFromUrl(controller.calendarData!!, account)
    }

    override fun exportContacts(contacts: List<Contact>) {
        AppUtils.exportVcf(contacts, controller.appContext)
    }

    override fun shareContacts(contacts: List<Contact>) {
        AppUtils.shareContacts(contacts, controller.appContext)
    }

    /**
     * Makes the main toolbar's window the stage's owner; JavaFX requires initOwner to be called
     * before the stage is shown.
     */
    override fun initOwner(stage: Stage) {
        stage.initOwner(controller.toolbarMain!!.getScene().getWindow())
    }

    /**
     * Shows a single contact with no source node for the animation.
     */
    override fun showContact(contact: Contact) {
        val contactDetailsView = ContactDetailsView(contact, controller.appContext)
        AnchorPane.setLeftAnchor(contactDetailsView, 0.0)
        AnchorPane.setTopAnchor(contactDetailsView, 0.0)
        AnchorPane.setRightAnchor(contactDetailsView, 0.0)
        AnchorPane.setBottomAnchor(contactDetailsView, 0.0)
        controller.showDetailView(contactDetailsView, null)

    }

    /**
     * Calendar creation runs on the shared background executor, off the FX thread.
     */
    override fun createCalendar(calendar: com.prilelia.desktop.model.db.Calendar) {
        CalendarDataManager.backgroundExecutor.submit(Runnable {
            val updater = controller.calendarUpdater
            BackgroundJob()
            updater.createCalendar(calendar)
        })
    }

    /**
     * Upcoming reminders come from the reminder manager, computed against the current calendar
     * data.
     */
    override fun pendingNotifications(): List<TimedReminder> {
        return controller.reminderManager!!.getUpcomingReminders(controller.calendarData!!)
    }

    override fun startColorProperty(): SimpleObjectProperty<Color?> {
        return startColor
    }

    override fun endColorProperty(): SimpleObjectProperty<Color?> {
        return endColor
    }

    override fun textColorProperty(): SimpleObjectProperty<Color?> {
        return textColor
    }

    override fun secondaryTextColorProperty(): SimpleObjectProperty<Color?> {
        return secondaryTextColor
    }

    override fun dismissNotifications() {
        controller.reminderManager!!.dismissAll(controller.calendarData!!)
    }

    /**
     * ViewLifecycle nodes get leaveView before the pane is hidden with the node as the animation
     * source; the selection is cleared last.
     */
    override fun closeDetails(node: Node?) {
        if (node is ViewLifecycle) {
            (node as ViewLifecycle).leaveView()
        }
        controller.showDetailView(null, node)

        clearDetails()
    }


    /**
     * References that have been cleared and the list that triggered the call are skipped; every
     * other live list drops its mail selection.
     */
    override fun deselectOtherMailLists(sourceMailsView: MailListView?) {
        for (emailz in controller.mailListViews) {
            val emailListView = emailz.get() as MailListView?
            if (emailListView != null && emailListView !== sourceMailsView) {
                emailListView.deselectMails()
            }
        }
    }

    /**
     * Runs only when the layout lacks "emailslist": the layout row is written in a transaction
     * first so loadLayoutFromDatabase sees it, then the day view is shown.
     */
    override fun addEmailsListToLayout() {
        if (!ModularLayoutView.isHasView("emailslist")) {
            Database.getInstance().runTransaction(EmailsViewLayoutTransaction(this))
            controller.modularLayout!!.loadLayoutFromDatabase()
            controller.showCalendarView(CalendarViewTypes.DAY)
        }
    }

    override fun updateViews() {
        controller.updateViews()
    }

    override fun openMailThreadWindow(email: MailThread2) {
        openMailThreadWindowInMode(email, EmailView.DisplayMode.DEFAULT)
    }


    /**
     * The dialog size is read from "emailstagesize" as two integers, 1000 × 800 by default, and
     * later size changes are bound back to the same key.
     */
    override fun openMailThreadWindowInMode(
        email: MailThread2, displayMode: EmailView.DisplayMode
    ) {
        val res = PropertyUtils.getIntArrayProperty("emailstagesize", "1000;800", 2)
        val dialog = DialogUtils.showNodeDialog(
            controller.resourceBundle!!.getString("emails"),
            EmailView(controller.appContext, SimpleObjectProperty(email), displayMode, true),
            res!![0].toDouble(), res[1].toDouble(), true, controller.toolbarMain!!.getScene().getWindow(),
            null
        )
        PropertyUtils.bindStageSize(dialog, "emailstagesize", "1000;800")
    }

    /**
     * The list is deleted through its own account's tasks manager, and the account must exist; the
     * task upload follows.
     */
    override fun deleteTaskList(deleteList: GTasksList) {
        controller.calendarData!!.networkService.getAccountByPk(deleteList.fkAccount)!!
            .get_tasksManager().deleteTaskList(deleteList)
        controller.runUploadTasks()
    }

    /**
     * Only the "emailslist" module gets its pane's max size reset and anchored to its parent.
     */
    override fun layoutViewAdded(newLayout: String) {
        if (newLayout == "emailslist") {
            DialogUtils.resetMaxSize(controller.emailsListPane)
            DialogUtils.anchorToParent(controller.emailsListPane)
        }
    }

    /**
     * Maps the selected calendar type to the view type to show: XDAYS to WEEK, WEEK to WEEKBOXES,
     * YEAR to YEAR, and anything else to DAY.
     */
    override fun showDateInCurrentView(date: Date?) {
        val viewType = when (controller.getSelectedViewType()) {
            CalendarViewTypes.DAY -> ViewType.DAY
            CalendarViewTypes.XDAYS -> ViewType.WEEK
            CalendarViewTypes.WEEK -> ViewType.WEEKBOXES
            CalendarViewTypes.MONTH -> ViewType.MONTH
            CalendarViewTypes.YEAR -> ViewType.YEAR
            else -> ViewType.DAY
        }
        showDateInView(date, viewType)
    }


    /**
     * Prefers a visible MailListView module and falls back to any module of that type; one of them
     * must exist.
     */
    override fun selectMailFolder(folder: MailLabel) {
        var mailsListView = controller.modularLayout!!.getVisibleModuleType(MailListView::class.java)
        if (mailsListView == null) {
            mailsListView = controller.modularLayout!!.getModuleType(MailListView::class.java)
        }
        mailsListView!!.selectFolder(folder)
    }

    override fun syncManually() {
        controller.onSync(false, SyncType.SYNC_MANUAL)
    }

    /**
     * Acts only when the first visible calendar view supports multi-selection; it then refreshes
     * the details with openEditor set to true.
     */
    override fun multiselectEvent(selectedEvent: SimpleEvent) {
        if (controller.currentlyVisibleCalendarViews.size > 0) {
            val calendarView = controller.currentlyVisibleCalendarViews[0]
            if (calendarView is MultiselectCalendarView) {
                calendarView.multiselect(selectedEvent)
                showSelectedDetails(selectedEvent, true, null)
            }
        }
    }

    override fun showSettings(which: SettingsType) {
        controller.onSettings(which)
    }

    /**
     * Every calendar whose idurl equals the given url has its account removed; a null url matches
     * calendars whose idurl is null.
     */
    override fun removeHolidayCalendar(url: String?) {
        val calendarData = controller.calendarData!!
        // each subscription has its own Webcal account
        for (calendar in calendarData.calendars.filter { it.idurl == url }) {
            AccountManager.getInstance(controller.resourceBundle).removeAccount(calendarData.getAccountOfCalendar(calendar), calendarData)
        }
    }

    override fun refreshLicense() {
        controller.checkLicense()
    }
}
