/*
 * Keeps one Exchange account's calendars and events in step with the server through
 * ExchangeGraphAPI. onSyncResult drives a full run in a fixed order: fetchCalendars reconciles the
 * server calendar list with the local one, onEventsFetched pushes every locally flagged event
 * through uploadEvent, categories are synced, and onCalendarsFetched pulls delta changes per
 * calendar into processRemoteEvent. The progress listener stored by onSyncResult is shared by all
 * later steps. Each server call uses a new client from createApi. Server time zone names are
 * passed through resolveTimeZoneId, and any name it cannot map falls back to calendarData's time
 * zone.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphAttachment
import com.prilelia.common.exchange.json.GraphCalendar
import com.prilelia.common.exchange.json.GraphDateTimeTimeZone
import com.prilelia.common.exchange.json.GraphEvent
import com.prilelia.common.exchange.json.GraphItemBody
import com.prilelia.common.exchange.json.GraphLocation
import com.prilelia.common.exchange.json.GraphPattern
import com.prilelia.common.exchange.json.GraphPatternedRecurrence
import com.prilelia.common.exchange.json.GraphRange
import com.prilelia.common.exchange.json.ResultGraphEvent
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.common.formatting.MimeTypes
import com.prilelia.common.formatting.SyncProgressListener
import com.prilelia.common.formatting.WindowsTimeZones
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.updateEventFlags
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.ICSTextUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.notshared.AppSettings
import com.prilelia.notshared.CalendarSettings
import com.prilelia.desktop.foundation.DateUtils.Companion.convertTimeZone
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.jsoup.parser.Parser
import app.content.UiUtils as Log
import com.prilelia.common.exchange.json.toCalendar
import com.prilelia.common.exchange.json.toDate
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Synchronizer for the Microsoft Graph (new REST API) for Exchange accounts.
 */
class ExchangeGraphSyncer(val calendarData: CalendarDataManager, val account: Account, private val programSettings: LayoutContext) : ExchangeSyncCallback {
    /**
     * Set only by onSyncResult; while it is null, the progress and error messages from uploads and
     * delta pulls are dropped without being shown.
     */
    private var syncProgressView: SyncProgressListener? = null

    private val lazyHelper = lazy {
        TimeZoneIdMapper()
    }

    /**
     * The parameter programSettings shadows the constructor field of the same name. It is
     * forwarded to the upload step, while createApi and the delta step keep using the field.
     */
    override fun onSyncResult(syncProgressView: SyncProgressListener, programSettings: CalendarSettings) {
        Log.logMessage("Exchange Graph API sync")

        this.syncProgressView = syncProgressView

        // The returned list is not used here. An IOException thrown for an empty calendar group
        // list is not caught, so it ends the whole run before any upload takes place.
        fetchCalendars()
        // Calendars come first so that local calendar rows exist before the uploads, which look up
        // each event's calendar. A null list means the caller does not want to collect the
        // uploaded events.
        onEventsFetched(programSettings, null)

        // A category sync failure is only logged, so it cannot keep the event delta pull below
        // from running.
        try {
            ExchangeCategorySync(createApi(), account.pk, ExchangeCategory.AccountType.CALENDAR).syncCategories()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.printIfPresent(e)
        }

        // The calendar list is read again from the database so that calendars added or removed by
        // fetchCalendars are included in the pull.
        onCalendarsFetched(calendarData.getCalendarsOfAccount(account))
    }

    /**
     * Uploads every event flagged needsUpload in this account's calendars. A failing event is
     * logged and reported, and the loop moves on to the next one. The calendars of events that
     * uploaded without an exception are then pulled again through onCalendarsFetched, so
     * server-side values come back into the local rows.
     */
    override fun onEventsFetched(programSettings: CalendarSettings, changedEvents: MutableList<Event>?) {
        // A set, so a calendar with several uploaded events is pulled only once.
        val calendarsChanged = HashSet<Int>()

        //1. upload changes
        val uploadEvents = Database.getInstance().selectWhereArgs(Event::class.java, "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString()) as List<Event>
        Log.logMessage("Exchange: runUpload " + uploadEvents.size + " events")
        //upload new and changed events
        for (e in uploadEvents) {
            try {
                uploadEvent(e, programSettings)

                // Reached whenever uploadEvent returns without throwing, which includes its early
                // returns and server errors it records on the event itself.
                calendarsChanged.add(e.fkCalendar)
                changedEvents?.add(e)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.printIfPresent(ex)
                ex.printStackTrace()

                // A failure without a localized message is reported as an empty string.
                syncProgressView?.syncProgressMsg(ex.localizedMessage ?: "")
            }
        }

        if (calendarsChanged.isNotEmpty()) {
            // Calendar pks are mapped back to calendar rows, because onCalendarsFetched works on
            // Calendar objects.
            onCalendarsFetched(calendarsChanged.map {
                calendarData.getCalendarByPk(it)
            })
        }

        if (uploadEvents.size > 0) {
            // Always refresh the calendar data:
            DialogUtils.runOnFxThread(Runnable {
                calendarData.refreshViews()
            })
        }
    }

    /**
     * Builds a GraphEvent from a local event and sends it. The starting object depends on the
     * case: the series occurrence for a new exception, a blank object for a new event, or the
     * server copy for an update. The local fields, recurrence, reminder and attendees are then
     * copied onto it before create, delete or update is called. After that it syncs attachments,
     * sends a pending meeting response, and saves the event with either the server id or an error.
     */
    private fun uploadEvent(event: Event, calendarSettingsData: CalendarSettings) {
        // Without a calendar the event is skipped and nothing is saved, so needsUpload stays set
        // and the event is selected again on the next run.
        if (calendarData.getCalendarOf(event) == null) {
            return
        }

        var eventGraph: GraphEvent
        if (event.isNew) {
            // The occurrence fetched from the master series carries that instance's server id. The
            // branch further down therefore sends it through updateEvent instead of createEvent.
            if (event.isRecurrenceException) {
                //create a new exception instance from the matching occurrence of the master event:
                val mastereEventId = calendarData.getEventByPk(event.fkOrigEvent)
                try {
                    eventGraph =
                        (createApi().getOccurrence(
                            mastereEventId.identifier,
                            calendarData.getCalendarOf(event)!!, event.origStartTime, event.isAllday, calendarData
                        ))!!

                } catch (e: NoSuchElementException) {
                    e.printStackTrace()
                    Log.printIfPresent(e)
                    // The message holds origStartTime as epoch milliseconds together with the
                    // all-day flag.
                    event.errorMessage = "Could not find occurrence at "+ (event.origStartTime.time) + " allday " + event.isAllday
                    event.isUploadError = true
                    event.isNeedsUpload = false
                    Database.getInstance().save(event)
                    return
                }
            } else {
                //create a new event:
                eventGraph = GraphEvent()
            }
        } else {
            //updating an existing event
            eventGraph = createApi().getEvent(event.identifier, calendarData.getCalendarOf(event)!!)
        }

        //Set properties:
        val ebd: Event = event
        // Lazy, so the recurrence is parsed only when the isRecurring check below is true, and
        // then at most once.
        val parsedRecurrence by lazy {
            calendarData.getParsedRecurrence(ebd)
        }
        // Recurring events take their start and end from the parsed recurrence rather than from
        // event.startTime and event.endTime.
        if (event.isRecurring && parsedRecurrence != null) {
            // A zone that resolveTimeZoneId cannot map, or a missing one, falls back to
            // calendarData's time zone id.
            eventGraph.start= GraphDateTimeTimeZone.from(parsedRecurrence!!.startDateTime!!, TimeZone.getTimeZone(resolveTimeZoneId(event.startTimeZone) ?: calendarData.timeZone.id))
            eventGraph.end =
                GraphDateTimeTimeZone.from(parsedRecurrence!!.endDateTime!!, TimeZone.getTimeZone(resolveTimeZoneId(event.endTimeZone) ?: calendarData.timeZone.id))

            eventGraph.recurrence = GraphPatternedRecurrence().apply {
                pattern = GraphPattern().apply {
                    // Frequencies other than these four leave the pattern type unset, but the
                    // interval below is still sent.
                    when (parsedRecurrence!!.freq) {
                        RecurrenceFreqType.DAILY -> {
                            type="daily"
                        }
                        RecurrenceFreqType.WEEKLY -> {
                            type="weekly"
                            fillDaysOfWeek(this, parsedRecurrence)
                        }
                        // Chosen only when every weekday is selected and monthWeek is -1. In that
                        // case the index is always last and all seven weekday names are sent.
                        RecurrenceFreqType.MONTHLY -> if (parsedRecurrence!!.isWeekdaySelected && parsedRecurrence!!.isAllWeekdaysSelected && parsedRecurrence!!.monthWeek == -1) {
                            type = "relativeMonthly"
                            index =
                                if (parsedRecurrence!!.monthWeek == -1) {
                                    "last"
                                } else {
                                    listOf("first",
                                        "second",
                                        "third",
                                        "fourth",
                                        "last")[parsedRecurrence!!.monthWeek - 1]
                                }
                            daysOfWeek = listOf("monday",
                                "tuesday",
                                "wednesday",
                                "thursday",
                                "friday",
                                "saturday",
                                "sunday")
                        } else {
                            // Starts as absoluteMonthly. A weekday selection switches it to
                            // relativeMonthly, where monthWeek 1 to 5 picks list entries 0 to 4:
                            // for example, 2 gives second and 5 gives last. Any value other than
                            // -1 or 1 to 5 would index outside the list.
                            type = "absoluteMonthly"
                            if (parsedRecurrence!!.isWeekdaySelected) {
                                type = "relativeMonthly"
                                index =
                                    if (parsedRecurrence!!.monthWeek == -1) {
                                        "last"
                                    } else {
                                        listOf("first",
                                            "second",
                                            "third",
                                            "fourth",
                                            "last")[parsedRecurrence!!.monthWeek - 1]
                                    }
                                fillDaysOfWeek(this, parsedRecurrence)
                            } else {
                                // The day of month is read from the series start in calendarData's
                                // calendar. For example, a start on the 15th gives 15.
                                dayOfMonth =
                                    calendarData.createCalendarAt(parsedRecurrence!!.startDateTime).get(java.util.Calendar.DAY_OF_MONTH)
                            }
                        }
                        RecurrenceFreqType.YEARLY -> {
                            type="absoluteYearly"
                            with(calendarData.createCalendarAt(parsedRecurrence!!.startDateTime)) {
                                dayOfMonth = get(java.util.Calendar.DAY_OF_MONTH)
                                // java.util.Calendar months are zero-based, so MONTH 2 becomes 3,
                                // as Graph expects.
                                month = get(java.util.Calendar.MONTH) + 1
                            }
                        }
                        else -> {}
                    }
                    // An interval of 0 or below is sent as 1.
                    interval = Math.max(1, parsedRecurrence!!.interval)
                }

                range = GraphRange().apply {
                    // The date is formatted in the event's own zone, so the range starts on the
                    // local day. An instant at 23:30 UTC therefore falls on the following day in a
                    // zone ahead of UTC.
                    startDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone(resolveTimeZoneId(event.startTimeZone) ?: calendarData.timeZone.id) }.format(parsedRecurrence!!.startDateTime!!)
                    // An until date gives an endDate range, and otherwise the range has no end.
                    if (parsedRecurrence!!.untilDatetime != null) {
                        type = "endDate"
                        endDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone(resolveTimeZoneId(event.startTimeZone) ?: calendarData.timeZone.id) }.format(parsedRecurrence!!.untilDatetime!!)
                    } else {
                        type="noEnd"
                    }
                    recurrenceTimeZone = eventGraph.start?.timeZone ?: calendarData.timeZone.id
                    // A countlimit of 0 or below sends no occurrence count.
                    numberOfOccurrences = if (parsedRecurrence!!.countlimit > 0) parsedRecurrence!!.countlimit else null
                }
            }
        } else {
            eventGraph.start= GraphDateTimeTimeZone.from(event.startTime!!, TimeZone.getTimeZone(resolveTimeZoneId(event.startTimeZone) ?: calendarData.timeZone.id))
            // A missing endTime makes the event zero-length, ending at its start.
            eventGraph.end= GraphDateTimeTimeZone.from(event.endTime ?: event.startTime!!, TimeZone.getTimeZone(resolveTimeZoneId(event.endTimeZone) ?: calendarData.timeZone.id))

            if (event.isAllday) {
                // All-day events must span at least one day. For example, an event whose end
                // equals its start is sent with its end one day after the start.
                val endDateShouldBetAtLeast = calendarData.addDays(1, event.startTime)
                if (eventGraph.end!!.before(endDateShouldBetAtLeast)) {
                    eventGraph.end= GraphDateTimeTimeZone.from(endDateShouldBetAtLeast, TimeZone.getTimeZone(resolveTimeZoneId(event.endTimeZone) ?: calendarData.timeZone.id))
                }
            }
        }
        eventGraph.isAllDay = event.isAllday

        // all-day events are sent with UTC as time zone:
        if (eventGraph.isAllDay == true) {
            eventGraph.start?.timeZone ="UTC"
            eventGraph.end?.timeZone ="UTC"
            eventGraph.recurrence?.range?.recurrenceTimeZone = "UTC"
        }

        // Location, subject, body and categories always overwrite the server values with the local
        // ones.
        eventGraph.location = GraphLocation().apply {
            displayName = event.location
        }
        eventGraph.subject = event.title
        eventGraph.body = GraphItemBody().apply {
            content = event.comment
            // Chosen per upload: text that ContactTextUtils recognises as an HTML document is sent
            // as html, and anything else as text.
            contentType = if(ContactTextUtils.isHtmlDocument(event.comment)) "html" else "text"
        }

        // The local field is an encoded list. processRemoteEvent stores the server categories
        // joined with semicolons, and splitAndDecode turns that text back into separate entries
        // here.
        eventGraph.categories = MimeTypes.splitAndDecode(event.exchangeCategories).toTypedArray()
        eventGraph.showAs = event.transparency?.toGraphAPI()

        // Only the first local reminder is sent. No reminders switches the reminder off and clears
        // the minutes.
        val reminderList = event.getReminders(calendarSettingsData.context, calendarData)
        if (reminderList.isNotEmpty()) {
            eventGraph.reminderMinutesBeforeStart = (reminderList[0] as Reminder).inMinutes
            eventGraph.isReminderOn = true
        } else {
            eventGraph.reminderMinutesBeforeStart = null
            eventGraph.isReminderOn = false
        }

        // Exceptions keep the type of the fetched occurrence.
        if (!event.isRecurrenceException) {
            if (event.isRecurring) {
                eventGraph.type = "seriesMaster"
            } else {
                eventGraph.type = "singleInstance"
            }
        }

        // Only the ATTENDEE rows are taken. The organizer is added below only when the server
        // attendee list contains the organizer's address, compared without regard to case.
        val attendeesBefore : MutableList<Attendee> = event.getAttendees(calendarSettingsData.context, calendarData).filter { t -> t.relation==Attendee.RelationType.ATTENDEE }.toMutableList()

        // modify/synchronize organizer
        try{
            if (eventGraph.organizer != null)
            {
                val organizer = eventGraph.attendees?.firstOrNull { t -> StringUtils.equalsIgnoreCase(t.emailAddress?.address, eventGraph.organizer?.emailAddress?.address) }
                if(organizer != null) {
                    // prepare a dummy attendee for the organizer itself and add it to the attendees
                    // so that it is synchronized as well
                    val organizerDammyAttendee = Attendee()
                    organizerDammyAttendee.fkEvent = event.pk
                    organizerDammyAttendee.email = eventGraph.organizer!!.emailAddress?.address
                    organizerDammyAttendee.value = eventGraph.organizer!!.emailAddress?.name
                    organizerDammyAttendee.relation = Attendee.RelationType.ORGANIZER

                    attendeesBefore.add(organizerDammyAttendee)

                }
            }
        } catch (ex: ServiceObjectPropertyException) {
            Log.logMessage("Organizer not found")
        }
        // The local list goes first and the server attendees second. GraphAttendeeSync receives
        // eventGraph, so reconciled changes land on the object that is sent next.
        ListSyncer.syncLists(attendeesBefore, eventGraph.attendees?: listOf(), GraphAttendeeSync(eventGraph))

        // upload event:
        val calendar = calendarData.getCalendarOf(event) ?: return

        val resultGraphEvent: ResultGraphEvent
        // A new non-exception event is created. A deleted one is removed on the server if it has a
        // server id. Everything else, including new exceptions that already carry the occurrence
        // id, is updated.
        if(event.isNew && !event.isRecurrenceException)
        {
            resultGraphEvent= createApi().createEvent(eventGraph, calendar)
        }
        else if(event.isDeleted)
        {
            if(eventGraph.id != null)
            {
                resultGraphEvent= createApi().deleteEvent(eventGraph.id!!, calendar)
            }
            else
            {
                // not uploaded yet, so nothing to delete on the server:
                event.isNeedsUpload = false
                Database.getInstance().save(event)
                return
            }
        }
        else
        {
            // modify
            resultGraphEvent= createApi().updateEvent(eventGraph, calendar)
        }

        // Works on a copy of the server attachment list. Flagged attachments are removed on the
        // server and locally, attachments without a fileId are uploaded and given one, and all
        // others are left unchanged.
        val syncGraphAttachments  = (eventGraph.attachments ?: arrayOf()).toMutableList()
        for(attachmentLinked in event.get_AttachmentsIncludingDeleted())
        {
            if(attachmentLinked.deleted)
            {
                val deleteAttachment : GraphAttachment? = syncGraphAttachments.firstOrNull { t -> t.id == attachmentLinked.fileId }
                if(deleteAttachment != null)
                {
                    syncGraphAttachments.remove(deleteAttachment)
                }
                val linkedEvent : Event =calendarData.getEventByPk(attachmentLinked.fkEvent)
                // The calendar is found through the attachment's own event row, not through the
                // calendar variable above.
                val uploadCal : Calendar= calendarData.getCalendarByPk(linkedEvent.fkCalendar)
                createApi().deleteAttachment(uploadCal, resultGraphEvent.id!!, attachmentLinked.fileId!!)

                // The local row is deleted only after the server call returns. A thrown error
                // leaves the row in place, so the delete is tried again on a later upload.
                Database.getInstance().deleteEntity(attachmentLinked)
            }
            else if(attachmentLinked.fileId == null)
            {
                // upload attachment first as required by graph api
                val linkedEvent : Event =calendarData.getEventByPk(attachmentLinked.fkEvent)
                val uploadCal : Calendar= calendarData.getCalendarByPk(linkedEvent.fkCalendar)

                // The attachment file is read fully into memory before it is uploaded.
                val attachmentFile = ExchangeAttachments.getAttachmentFile(attachmentLinked, calendarSettingsData.context)
                val newGraphAttachment = createApi().addAttachment(uploadCal, resultGraphEvent.id, attachmentLinked.title, attachmentFile.readBytes())

                // save new file id now in linkage:
                attachmentLinked.fileId = newGraphAttachment.id
                Database.getInstance().save(attachmentLinked)

                // add attachment to sync list to not upload duplicate:
                syncGraphAttachments.add(newGraphAttachment)
            }
        }
        eventGraph.attachments = syncGraphAttachments.toTypedArray()

        // Send responses, if required:
        if (event.exchangeResponseTypeToUpload != null && event.exchangeResponseTypeToUpload!! > 0) {
            try {
                // Only Accept, Tentative and Decline send a response. Any other type is cleared
                // below without sending anything.
                when (MeetingResponseType.values()[event.exchangeResponseTypeToUpload!!]) {
                    MeetingResponseType.Accept -> createApi().sendResponse(eventGraph,true, ExchangeGraphAPI.Response.ACCEPT)
                    MeetingResponseType.Tentative -> createApi().sendResponse(eventGraph,true, ExchangeGraphAPI.Response.TENTATIVE)
                    MeetingResponseType.Decline -> createApi().sendResponse(eventGraph,true, ExchangeGraphAPI.Response.DECLINE)
                    else -> {
                    }
                }
            } catch (e: ServiceResponseException) {
                e.printStackTrace()
            }

            // Cleared even when the server rejected the response with a ServiceResponseException,
            // so that response is not sent again.
            event.exchangeResponseTypeToUpload = 0
        }

        // handle error or success
        if(resultGraphEvent.id?.isNotBlank() == true)
        {
            event.isNeedsUpload = false
            event.identifier = resultGraphEvent.id
        }
        else
        {
            event.errorMessage = resultGraphEvent.error?.message ?: ""
            event.isUploadError = true
            event.isNeedsUpload = false
        }

        // save changes:
        Database.getInstance().save(event)
     }

    /**
     * Fills the days of a weekly or relative-monthly pattern. When no weekday is selected, the
     * single day is the English weekday name of the series start, lowercased. For example, a start
     * on a Tuesday gives tuesday. The SimpleDateFormat here uses the JVM default time zone.
     * parsedRecurrence must not be null.
     */
    private fun fillDaysOfWeek(pattern: GraphPattern, parsedRecurrence: ParsedRecurrence?) {
        val daysOfWeek = arrayListOf<String>()

        if (parsedRecurrence!!.weekdaysSelectedCount == 0) {
            pattern.daysOfWeek = listOf(SimpleDateFormat("EEEE", Locale.ENGLISH)
                .format(parsedRecurrence.startDateTime!!).lowercase(Locale.ROOT))
            return
        }

        /* days of week are listed starting with Monday */
        if (parsedRecurrence.isRecMonday) {
            daysOfWeek.add("monday")
        }
        if (parsedRecurrence.isRecTuesday) {
            daysOfWeek.add("tuesday")
        }
        if (parsedRecurrence.isRecWednesday) {
            daysOfWeek.add("wednesday")
        }
        if (parsedRecurrence.isRecThursday) {
            daysOfWeek.add("thursday")
        }
        if (parsedRecurrence.isRecFriday) {
            daysOfWeek.add("friday")
        }
        if (parsedRecurrence.isRecSaturday) {
            daysOfWeek.add("saturday")
        }
        if (parsedRecurrence.isRecSunday) {
            daysOfWeek.add("sunday")
        }
        // The list is always ordered Monday to Sunday, whatever order the weekdays were selected
        // in.
        pattern.daysOfWeek = daysOfWeek
    }

    /**
     * For each calendar, runs a delta query, starting from the stored syncToken or from a fresh
     * delta. It follows nextLink pages until a deltaLink arrives, which becomes the new syncToken.
     * Removed items delete local rows, occurrences are only collected, and other events go to
     * processRemoteEvent. Missing occurrences are then turned into deleted exceptions. Any
     * Throwable ends only the current calendar. After the loop, the data is refreshed, stale
     * uploads are cleaned up, and the views are notified.
     */
    override fun onCalendarsFetched(changedCalendars: List<Calendar>) {

        // fetch new and changed events
        for (calendar in changedCalendars) {

            try {
                syncProgressView?.syncProgress(calendar)

                //perform the Calendar sync
                var request = if (calendar.syncToken != null) createApi().getDelta(calendar.syncToken!!) else createApi().getDeltaEvents(calendar)
                // Maps each seriesMasterId to the start times of the occurrences received for it,
                // in the order the pages delivered them.
                val occurrencesForRecurringEvent = MultiValueMap<String, GraphDateTimeTimeZone?>()
                val recurringEvents = HashMap<String, GraphEvent>()
                while (true) {
                    //handle items of this page
                    val value = request.value
                    if (value != null) {
                        for (graphEvent in value) {
                            // A removed marker deletes the matching local event and its related
                            // rows. An id with no local match is ignored.
                            if (graphEvent.removed != null) {
                                val localEventEntry = CalendarDataManager.findEventByIdentifier(calendar, graphEvent.id)
                                if (localEventEntry != null) {
                                    CalendarDataManager.deleteEventRelatedRows(localEventEntry)
                                }
                                continue
                            }
                            // Occurrences are not stored as events. Their starts only show which
                            // expected dates of the series still exist.
                            if (graphEvent.type == "occurrence") {
                                // remember the remaining occurrences to find the deleted ones later
                                occurrencesForRecurringEvent.add(graphEvent.seriesMasterId!!, graphEvent.start)
                                continue
                            }
                            if (graphEvent.type == "seriesMaster") {
                                // Only masters received in this same delta run are kept. The
                                // reconstruction below needs the master of every collected
                                // occurrence to be in this map, or its not-null assertion throws
                                // and the catch ends this calendar.
                                recurringEvents[graphEvent.id!!] = graphEvent
                            }
                            processRemoteEvent(graphEvent, calendar, syncProgressView)
                        }
                    }

                    // The deltaLink appears only on the last page. Saving it means the next run
                    // asks only for changes made since then. When neither link is present, the
                    // loop stops and no token is saved.
                    if (request.deltaLink != null) {
                        //save at the last page for delta token
                        calendar.syncToken = request.deltaLink
                        Database.getInstance().save(calendar)
                        break
                    }

                    if (request.nextLink == null) {
                        break
                    }
                    request = createApi().getDelta(request.nextLink!!)
                }

                // every expected occurrence of a series that was not returned is stored as a deleted exception
                for (seriesMasterId in occurrencesForRecurringEvent.keys()) {
                    val masterGraphEvent = recurringEvents[seriesMasterId]
                    val occurrences = occurrencesForRecurringEvent.getList(seriesMasterId)
                    val masterEvent = CalendarDataManager.findEventByIdentifier(calendar, seriesMasterId)
                    // Occurrence dates and the series start are compared in the master's original
                    // zone, or in calendarData's zone when that name cannot be resolved.
                    val timeZoneId = resolveTimeZoneId(masterGraphEvent!!.originalStartTimeZone) ?: calendarData.timeZone.id
                    val origTimeZone = DateTimeZone.forID(timeZoneId)
                    // Walks the expected dates from the range start using nextOccurrence and
                    // compares each one with the next received occurrence. A match moves index
                    // forward, and a mismatch records that date as deleted. Example: expected D1,
                    // D2, D3 and received D1, D3. D1 matches and index becomes 1. D2 is compared
                    // with D3, so D2 becomes a deleted exception. D3 then matches and index
                    // becomes 2, which ends the loop.
                    var date: LocalDate? = ExchangeCalendarUtils.parseLocalDate(masterGraphEvent.recurrence!!.range!!.startDate)
                    val rangeType = masterGraphEvent.recurrence!!.range!!.type
                    // The count starts at 1 because the first expected date is the range start
                    // itself.
                    var count = 1
                    val endDate = ExchangeCalendarUtils.parseLocalDate(masterGraphEvent.recurrence?.range?.endDate)
                    var index = 0
                    val startCalendar = masterGraphEvent.start?.toCalendar()!!
                    startCalendar.timeZone = TimeZone.getTimeZone(timeZoneId) ?: TimeZone.getDefault()
                    // The master's time of day in its original zone, applied to every expected
                    // date to get that occurrence's start.
                    val startTime = LocalTime.fromCalendarFields(startCalendar)
                    // Removes this master's exception rows that have no server identifier and are
                    // not waiting for upload. Markers left by an earlier run are therefore dropped
                    // and rebuilt from the current occurrence list.
                    Database.getInstance().execute("DELETE FROM event WHERE fkOrigEvent=? AND needsUpload=0 AND identifier IS NULL", listOf(masterEvent.pk.toString()))
                    do {
                        // The received start is reduced to a calendar day in the original zone, so
                        // the comparison ignores the time of day.
                        val occurrenceDate = occurrences!![index]!!.asLocalDate(origTimeZone)
                        if (date!! != occurrenceDate) {
                            val occurrenceStart = date.toDateTime(startTime, DateTimeZone.forID(timeZoneId))
                            // An exception row is matched only by its master and an exactly equal
                            // start time.
                            val existingException = Database.getInstance().selectFirst(Event::class.java, "fkOrigEvent=? AND starttime=?", listOf(masterEvent.pk.toString(), occurrenceStart))
                            if (existingException == null) {
                                val deletedException = Event()
                                deletedException.fkCalendar = masterEvent.fkCalendar
                                deletedException.fkOrigEvent = masterEvent.pk
                                deletedException.origStartTime = occurrenceStart.toDate()
                                // Unless the alldaygmt setting is on, the start of an all-day
                                // series is shifted from UTC into calendarData's zone, the same
                                // way processRemoteEvent moves all-day times.
                                if (masterEvent.isAllday && !AppSettings.getBoolean("alldaygmt", false)) {
                                    deletedException.origStartTime = convertTimeZone(deletedException.origStartTime, TimeZone.getTimeZone("UTC"), calendarData.timeZone)
                                }
                                deletedException.startTime = deletedException.origStartTime
                                deletedException.isDeleted = true
                                Database.getInstance().save(deletedException)
                            } else if (!existingException.isDeleted) {
                                existingException.isDeleted = true
                                Database.getInstance().save(existingException)
                            }
                        } else {
                            index++
                        }
                        date = ExchangeCalendarUtils.nextOccurrence(masterGraphEvent.recurrence!!, date)
                        count++
                        if (rangeType == "numbered") {
                            // A numbered series continues while the expected count is within
                            // numberOfOccurrences. For example, with 5 occurrences it stops after
                            // the fifth date.
                            if (count <= masterGraphEvent.recurrence!!.range!!.numberOfOccurrences!!) {
                                continue
                            }
                        }
                        if (rangeType == "endDate") {
                            if (!date!!.isAfter(endDate)) {
                                continue
                            }
                        }
                        // Range types other than numbered, endDate and noEnd stop after the first
                        // expected date. A numbered or endDate series also stops here once its
                        // limit is passed.
                        if (rangeType != "noEnd") {
                            break
                        }
                        // A series with no end stops at the year of the sync range end.
                        if (date!!.year >= ExchangeGraphAPI.endSyncRange.year) {
                            break
                        }
                    } while (index < occurrences!!.size)
                }
            }
            catch (ex: Throwable)
            {
                ex.printStackTrace()
                Log.printIfPresent(ex)
            }
        }

        calendarData.refresh()

        // The constructor's programSettings must be a CalendarSettings. Otherwise this cast,
        // createApi and processRemoteEvent throw a ClassCastException.
        ExchangeAttachments.deleteStaleUploads((programSettings as CalendarSettings).context)

        // Views are notified only after every calendar in the list has been processed.
        DialogUtils.runOnFxThread(Runnable { calendarData.notifyDaysChanged() })

    }


    /**
     * A new client is built on every call, and no instance is kept between calls.
     */
    private fun createApi(): ExchangeGraphAPI {
        return ExchangeGraphAPI(account, (programSettings as CalendarSettings).contentResolver)
    }

    /**
     * Synchronized on the syncer instance, so two calendar list fetches on the same syncer run one
     * after the other.
     */
    @Synchronized
    private fun fetchCalendars(): List<Calendar> {
        val changedCalendarIds = ArrayList<Calendar>()
        Log.logMessage("SyncCalendars " + account.name)

        //Fetch the calendars list:
        val groups = createApi().getCalendarGroups()
        if (groups.value.isNullOrEmpty()) {
            // Thrown before any local calendar is touched, so an empty server answer cannot remove
            // local calendars.
            throw IOException("Empty calendar group list received!")
        }
        val graphCalendars = mutableListOf<GraphCalendar>()
        for(calendarGroup in groups.value!!) {
            Log.logMessage("Loading calendar group " + calendarGroup.name)
            // Calendars from all groups are collected into one list. A group with a null value
            // list adds nothing.
            graphCalendars.addAll(createApi().getCalendarsOfGroup(calendarGroup).value ?: emptyList())
        }
        Log.logMessage("Syncing " + account.name + " found " + graphCalendars.size + " calendars.")

        val calendarsFetched = ArrayList<Calendar>()
        for (cal in graphCalendars) {
            calendarsFetched.add(Calendar().apply {
                idurl = cal.id
                name = StringUtils.defaultIfBlank(cal.name, "Calendar")
                // Only canEdit equal to true gives OWNER. A false or missing value gives READ.
                accesslevel = if (cal.canEdit == true) Calendar.Accesslevel.OWNER else Calendar.Accesslevel.READ
            })
        }

        val calendarsList = calendarData.getCalendarsOfAccount(account)
        // A one-element array, so ExchangeCalendarSync can change a count the caller also sees. It
        // starts at the number of local calendars.
        val counter = IntArray(1)
        counter[0] = calendarsList.size
        // The server list goes first and the local calendars second. ExchangeCalendarSync receives
        // this syncer and the list that is returned below.
        ListSyncer.syncLists(calendarsFetched, calendarsList, ExchangeCalendarSync(counter, this, changedCalendarIds))
        return changedCalendarIds
    }


    /**
     * Processes an event item fetched from the server.
     * @param eventGraph the fetched event.
     * @param calendar calendar.
     * @param progressListener showing the current status.
     */
    private fun processRemoteEvent(
        eventGraph: GraphEvent,
        calendar: Calendar,
        progressListener: SyncProgressListener?
    ) {
        // Occurrences have no local row, which matches how onCalendarsFetched skips them.
        if(eventGraph.type == "occurrence")
        {
            return
        }
        Log.logMessage("Process event of " + calendar.name)

        // The server id finds an existing local row to update in place; otherwise a new Event is
        // filled. newEvent decides further down whether old attachment rows have to be cleared.
        var origEvent = CalendarDataManager.findEventByIdentifier(calendar, eventGraph.id)
        if (origEvent == null) {
            origEvent = Event()
        }
        val e = origEvent
        val newEvent = origEvent.isUnsavedNew

        e.fkCalendar = calendar.pk
        e.identifier = eventGraph.id
        e.title = eventGraph.subject
        e.creationDate = ExchangeCalendarUtils.parseDateTime(eventGraph.createdDateTime)
        e.modificationDate = ExchangeCalendarUtils.parseDateTime(eventGraph.lastModifiedDateTime)
        e.location = eventGraph.location?.displayName
        e.comment = eventGraph.body?.content ?: ""

        if (eventGraph.type=="exception") {
            // The master link is set only when the master already exists locally. origStartTime is
            // parsed as UTC in every case.
            val mastereEvent = CalendarDataManager.findEventByIdentifier(calendar, eventGraph.seriesMasterId)

            if (mastereEvent != null) {
                e.fkOrigEvent = mastereEvent.pk
                e.fkOrigEventID = mastereEvent.identifier
            }

            e.origStartTime = ExchangeCalendarUtils.parseUtcDateTime(eventGraph.originalStart)
        }

        // The body is delivered as HTML. Unwrap single font/span elements and,
        // if there are only empty divs or text, convert it to plain text.
        val body = AppUtils.parseHtml(e.comment).body()
        var elements = body.children()
        // Peels off single wrapping font or span elements. For example, a body of span, then font,
        // then three paragraphs ends up with those three paragraphs.
        while (elements.size == 1 && (elements[0].tagName() == "font" || elements[0].tagName() == "span")) {
            elements = elements[0].children()
        }

        // Finds the first element that is not an empty div, where children counts only elements.
        // If there is none, the comment is turned into plain text: each element's first child node
        // is unescaped and the lines are joined with newlines. For example, two divs holding a and
        // b give the two lines a and b. A body without elements keeps its first text node instead.
        // Otherwise the HTML is kept unchanged.
        val bodyElement = elements.firstOrNull { el -> !(el.tagName() == "div" && el.children().size <= 0) }
        if (bodyElement == null) {
            val outerHtml = StringBuilder()
            if (elements.size > 0) {
                for (el in elements) {
                    if (el.childNodeSize() > 0) {
                        outerHtml.append(
                            Parser.unescapeEntities(
                                el.childNode(0).toString(),
                                true
                            )
                        )
                    }
                    outerHtml.append("\n")
                }
                if (outerHtml.isNotEmpty()) {
                    // Removes the newline added after the last element.
                    outerHtml.deleteCharAt(outerHtml.length - 1)
                }
            } else if (body.childNodeSize() > 0) {
                outerHtml.append(
                    Parser.unescapeEntities(
                        body.childNode(0).toString(),
                        true
                    )
                )
            }
            e.comment = StringUtils.trim(outerHtml.toString())
        }

        e.startTime = eventGraph.start?.toDate()

        // Zones are only taken from the recurrence range. For a non-recurring event they keep
        // whatever values the row already held. A name that cannot be resolved is stored as null.
        if(eventGraph.recurrence != null)
        {
            e.startTimeZone = resolveTimeZoneId(eventGraph.recurrence?.range?.recurrenceTimeZone)
            e.endTimeZone = resolveTimeZoneId(eventGraph.recurrence?.range?.recurrenceTimeZone)
        }

        e.endTime = eventGraph.end?.toDate()

        e.isAllday = eventGraph.isAllDay ?: false

        // An all-day start arrives as midnight in its server zone and is moved into calendarData's
        // zone. A name that cannot be resolved is logged, and the start is left as it is.
        if (e.isAllday) {
            if (eventGraph.start?.timeZone != null) {
                val startTimeZone = resolveTimeZoneId(eventGraph.start?.timeZone)
                if (startTimeZone != null) {
                    val tz = TimeZone.getTimeZone(startTimeZone)
                    //Convert the midnight start.
                    e.startTime = convertTimeZone(e.startTime, tz, calendarData.timeZone)
                } else {
                    Log.logMessage("TimeZone not found: " + eventGraph.start?.timeZone)
                }
            }
        }

        if (e.isAllday) {
            if (eventGraph.end?.timeZone != null) {
                val endTimeZone = resolveTimeZoneId(eventGraph.end?.timeZone)
                if (endTimeZone != null) {
                    //Convert the midnight end.
                    e.endTime = convertTimeZone(e.endTime, TimeZone.getTimeZone(endTimeZone), calendarData.timeZone)
                } else {
                    Log.logMessage("EndTimeZone not found: " + eventGraph.end?.timeZone)
                }
            }
        }


        //Truncate all day events to whole days.
        if (e.isAllday) {

            // Both times must be present here. See truncateToDay for how they are rounded.
            e.startTime = truncateToDay(e.startTime!!)
            e.endTime = truncateToDay(e.endTime!!)
        }

        // Stored joined with semicolons, the form that uploadEvent splits again with
        // splitAndDecode.
        e.exchangeCategories = eventGraph.categories?.joinToString(";")

        // parse recurrence into an RRULE
        val recurrence = eventGraph.recurrence
        val userTimeZone = calendarData.timeZone
        // Each Graph pattern type becomes an RRULE. INTERVAL is added only above 1, COUNT only for
        // numbered ranges, and appendRangeEnd adds the range end. For example, a daily interval of
        // 3 with 5 numbered occurrences gives RRULE:FREQ=DAILY;INTERVAL=3;COUNT=5, plus whatever
        // appendRangeEnd appends. Any other pattern type gives no rule, and the event is stored
        // without recurrence.
        val rrule: String? = if (recurrence != null) {
            when (recurrence.pattern?.type) {
                "daily" -> {
                    val builder = StringBuilder("RRULE:FREQ=DAILY")
                    if ((recurrence.pattern?.interval ?: 0) > 1) {
                        builder.append(";INTERVAL=" + recurrence.pattern?.interval)
                    }
                    if (recurrence.range?.type == "numbered") {
                        if (recurrence.range?.numberOfOccurrences != null) {
                            builder.append(";COUNT=" + recurrence.range?.numberOfOccurrences)
                        }
                    }
                    ExchangeCalendarUtils.appendRangeEnd(recurrence, builder, null, userTimeZone)
                    builder.toString()
                }
                "weekly" -> {
                    val builder = StringBuilder("RRULE:FREQ=WEEKLY")
                    if ((recurrence.pattern?.interval ?: 0) > 1) {
                        builder.append(";INTERVAL=" + recurrence.pattern?.interval)
                    }
                    if (recurrence.range?.type == "numbered") {
                        if (recurrence.range?.numberOfOccurrences != null) {
                            builder.append(";COUNT=" + recurrence.range?.numberOfOccurrences)
                        }
                    }
                    if (recurrence.pattern?.daysOfWeek?.isNotEmpty() == true) {
                        builder.append(";BYDAY=" + recurrence.pattern?.daysOfWeek!!.joinToString(",") { day -> ExchangeCalendarUtils.weekdayToRRule(day) })
                    }
                    ExchangeCalendarUtils.appendRangeEnd(recurrence, builder, null, userTimeZone)
                    builder.toString()
                }
                "absoluteMonthly" -> {
                    // No month day is written, so the day comes from DTSTART, as RFC 5545 does for
                    // a monthly rule without BYMONTHDAY.
                    val builder = StringBuilder("RRULE:FREQ=MONTHLY")
                    if ((recurrence.pattern?.interval ?: 0) > 1) {
                        builder.append(";INTERVAL=" + recurrence.pattern?.interval)
                    }
                    if (recurrence.range?.type == "numbered") {
                        if (recurrence.range?.numberOfOccurrences != null) {
                            builder.append(";COUNT=" + recurrence.range?.numberOfOccurrences)
                        }
                    }
                    ExchangeCalendarUtils.appendRangeEnd(recurrence, builder, null, userTimeZone)
                    builder.toString()
                }
                "relativeMonthly" -> {
                    val builder = StringBuilder("RRULE:FREQ=MONTHLY")
                    if ((recurrence.pattern?.interval ?: 0) > 1) {
                        builder.append(";INTERVAL=" + recurrence.pattern?.interval)
                    }
                    if (recurrence.range?.type == "numbered" && recurrence.range?.numberOfOccurrences != null) {
                        builder.append(";COUNT=" + recurrence.range?.numberOfOccurrences)
                    }
                    // The Graph index becomes BYSETPOS. For example, last with Friday gives
                    // BYSETPOS=-1 and the RRULE code for Friday. A missing or unknown index counts
                    // as first, and only the first listed weekday is used.
                    val setPos = when (recurrence.pattern?.index) {
                        "fourth" -> 4
                        "second" -> 2
                        "last" -> -1
                        "first" -> 1
                        "third" -> 3
                        else -> 1
                    }
                    builder.append(";BYSETPOS=" + setPos + ";BYDAY=" + ExchangeCalendarUtils.weekdayToRRule(recurrence.pattern!!.daysOfWeek!![0]))
                    ExchangeCalendarUtils.appendRangeEnd(recurrence, builder, null, userTimeZone)
                    builder.toString()
                }
                "absoluteYearly" -> {
                    // No month or day is written, so both come from DTSTART.
                    val builder = StringBuilder("RRULE:FREQ=YEARLY")
                    if ((recurrence.pattern?.interval ?: 0) > 1) {
                        builder.append(";INTERVAL=" + recurrence.pattern?.interval)
                    }
                    if (recurrence.range?.type == "numbered") {
                        if (recurrence.range?.numberOfOccurrences != null) {
                            builder.append(";COUNT=" + recurrence.range?.numberOfOccurrences)
                        }
                    }
                    ExchangeCalendarUtils.appendRangeEnd(recurrence, builder, null, userTimeZone)
                    builder.toString()
                }
                else -> null
            }
        } else null

        var recurrenceText = rrule
        if (rrule != null) {
            val ruleLine = rrule + '\n'
            if (e.isAllday) {
                // An all-day series gets date-only DTSTART and DTEND lines in calendarData's zone.
                // A timed series gets TZID lines in the event's zone, or in the calendar's zone
                // when the event has none.
                recurrenceText = ruleLine + "DTSTART;VALUE=DATE:" + ICSTextUtils.formatDate(e.startTime, calendarData.timeZone.id) + "\nDTEND;VALUE=DATE:" + ICSTextUtils.formatDate(e.endTime, calendarData.timeZone.id) + '\n'
            } else {
                val startTimeZone = e.startTimeZone ?: calendar.timezoneNotNull
                val endTimeZone = e.endTimeZone ?: calendar.timezoneNotNull
                recurrenceText = ruleLine + "DTSTART;TZID=" + startTimeZone + ':' + ICSTextUtils.formatDateTime(e.startTime, startTimeZone) + "\nDTEND;TZID=" + endTimeZone + ':' + ICSTextUtils.formatDateTime(e.endTime, endTimeZone) + '\n'
            }
        }
        e.recurrence = recurrenceText
        e.visibility = SimpleEvent.VisibilityType.fromGraphAPI(eventGraph.sensitivity)

        // Any showAs value not listed here, or a missing one, stores no transparency.
        e.transparency = when (eventGraph.showAs) {
            "busy" -> SimpleEvent.TransparencyType.OPAQUE
            "tentative" -> SimpleEvent.TransparencyType.TENTATIVE
            "oof" -> SimpleEvent.TransparencyType.OUTLOOK_AWAY
            "workingElsewhere" -> SimpleEvent.TransparencyType.WORKING_ELSEWHERE
            "free" -> SimpleEvent.TransparencyType.TRANSPARENT
            "unknown" -> SimpleEvent.TransparencyType.NODATA
            else -> null
        }

        // The cached parsed recurrence is cleared and the stored rows of an existing event are
        // deleted, so that parseRecurrence below rebuilds them from the new text.
        e.set_parsedRecurrence(null)
        if (e.pk > 0) {
            Database.getInstance().deleteWhere("fkEvent=?", ParsedRecurrence::class.java, listOf(e.pk))
        }

        val exchangeMyResponseType = when(eventGraph.responseStatus?.response){
            "organizer" -> MeetingResponseType.Organizer
            "tentativelyAccepted" -> MeetingResponseType.Tentative
            "accepted" -> MeetingResponseType.Accept
            "declined" -> MeetingResponseType.Decline
            "notResponded" -> MeetingResponseType.NoResponseReceived
            "none" -> MeetingResponseType.Unknown
            else -> MeetingResponseType.Unknown
        }
        // The stored ordinal is the same index that uploadEvent reads from
        // exchangeResponseTypeToUpload.
        e.exchangeMyResponseType = exchangeMyResponseType.ordinal

        // A reply time is kept only for Accept, Tentative and Decline responses.
        if (exchangeMyResponseType == MeetingResponseType.Unknown || exchangeMyResponseType == MeetingResponseType.NoResponseReceived || exchangeMyResponseType == MeetingResponseType.Organizer) {
            e.exchangeAppointmentReplyTime = null
        } else {
            e.exchangeAppointmentReplyTime = ExchangeCalendarUtils.parseDateTimeWithMillis(eventGraph.responseStatus?.time)
        }
        e.isExchangeIsResponseRequested = eventGraph.responseRequested ?: false

        // UTC events are imported without time zones
        if (ExchangeEventUtils.isUtcEvent(e)) {
            e.startTimeZone = null
            e.endTimeZone = null
        }

        // This first save gives a new event the pk that the reminder, attendee and attachment rows
        // below refer to.
        Database.getInstance().save(e)

        //reminder (always resave)
        Database.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(e.pk))
        e.isHasReminders = false
        e.set_cachedReminders(ArrayList())
        try {
            // At most one reminder is created. Missing minutes become 0.
            if (eventGraph.isReminderOn == true) {
                val r = Reminder()
                r.fkEvent = e.pk
                r.minutes = eventGraph.reminderMinutesBeforeStart ?: 0
                Database.getInstance().save(r)
                e.get_cachedReminders().add(r)
            }
        } catch (e1: ServiceObjectPropertyException) {
            e1.printStackTrace()
            Log.logMessage(e1.localizedMessage)
        }

        //Cache attendees
        Database.getInstance().deleteWhere("fkEvent=?", Attendee::class.java, listOf(e.pk))
        e.isHasAttendees = false
        val attendeesList = arrayListOf<Attendee>()
        // The organizer's address is used to skip the organizer in the attendee list, since it has
        // already been saved as the ORGANIZER row. Without an organizer, the address is an empty
        // string.
        val userSelfEmailAddress = eventGraph.organizer?.emailAddress?.address ?: ""
        if (eventGraph.organizer != null) {
            val a = Attendee()
            a.fkEvent = e.pk
            a.value = eventGraph.organizer?.emailAddress?.name
            a.email = eventGraph.organizer?.emailAddress?.address
            a.relation = Attendee.RelationType.ORGANIZER
            a.relationSubType = Attendee.RelationSubType.REQUIRED
            Database.getInstance().save(a)
            attendeesList.add(a)
        }

        for (attendee in eventGraph.attendees?:listOf()) {
            if(!StringUtils.equals(attendee.emailAddress?.address, userSelfEmailAddress)) {
                val a = Attendee()
                a.fkEvent = e.pk
                a.value = attendee.emailAddress?.name
                a.email = attendee.emailAddress?.address
                a.relation = Attendee.RelationType.ATTENDEE
                // Any other attendee type leaves relationSubType unset.
                when(attendee.type) {
                    "required" -> a.relationSubType = Attendee.RelationSubType.REQUIRED
                    "optional" -> a.relationSubType = Attendee.RelationSubType.OPTIONAL
                    "resource" -> a.relationSubType = Attendee.RelationSubType.RESOURCE
                    else -> {}
                }
                // Every non-organizer attendee must carry a status with a response, or the
                // not-null assertion throws.
                a.status = Attendee.StatusType.fromGraph(attendee.status!!.response!!)
                Database.getInstance().save(a)
                attendeesList.add(a)
            }
        }
        // Rows that match the account's own address take the event's own responseStatus. When that
        // is missing, they are set to none.
        attendeesList.filter { t -> t.isUserSelf(account.userEmail) }.forEach { t ->
            t.status = Attendee.StatusType.fromGraph(eventGraph.responseStatus?.response ?: "none")
            Database.getInstance().save(t)
        }


        e.set_cachedAttendees(attendeesList)

        // updating attachments:
        if(!newEvent) {
            // An existing event drops its old attachment rows before the server list is imported
            // again. A new event has no rows to drop.
            e.clearAttachmentsFromDB()
        }
        importAttachments(eventGraph, e)

        // Parsed only after the save above, so the parsed recurrence refers to the saved event.
        if (e.isRecurring) {
            e.set_parsedRecurrence(null)
            try {
                calendarData.parseRecurrence(e)
            } catch (e1: ParseException) {
                e1.printStackTrace()
            }
        }

        // Flags are computed from the rows saved above, and the event is then saved a second time
        // with them.
        updateEventFlags(e, (programSettings as CalendarSettings).context, calendarData)
        Database.getInstance().save(e)
        Log.logMessage("Received event of " + calendar.name + ": " + e.title)
        if (progressListener != null) {
            progressListener.syncProgress(e)
        }
    }

    /**
     * Fetches the attachment list only when the server reports hasAttachments as true. Each server
     * attachment becomes a local row keyed by its server id in fileId, which is the id uploadEvent
     * later compares when it deletes attachments.
     */
    private fun importAttachments(eventGraph: GraphEvent, e: Event) {
        if(eventGraph.hasAttachments==true) {
            // inline attachments are added as separate attachments, too
            for (attachment in createApi().getAttachments(eventGraph.id).value ?: listOf()) {
                val newAttachment = Attachment()
                newAttachment.fkEvent = e.pk
                newAttachment.fileId = attachment.id
                newAttachment.fileUrl = "exchange://?account=" + account.pk  // identifies the account the attachment belongs to
                newAttachment.title = attachment.name
                newAttachment.mimeType = attachment.contentType

                e.addAttachment(newAttachment)
                Database.getInstance().save(newAttachment)
            }
        }
    }

    /**
     * Truncate a date to its day.
     * @param `in` An event date.
     * @return The truncated date.
     */
    private fun truncateToDay(`in`: Date): Date {
        // Uses calendarData's shared calendar instance, whose time zone decides what counts as
        // midnight. The instance is left set to the returned time.
        val cal = calendarData.calendar
        cal.time = `in`
        // An exact midnight is returned unchanged. Otherwise the value is rounded to the nearest
        // midnight: 01:00 becomes 00:00 of the same day, and 23:00 becomes 00:00 of the next day.
        if (cal[java.util.Calendar.HOUR_OF_DAY] != 0 || cal[java.util.Calendar.MINUTE] != 0 || cal[java.util.Calendar.SECOND] != 0 || cal[java.util.Calendar.MILLISECOND] != 0) {
            if (cal[java.util.Calendar.HOUR_OF_DAY] < 12) {
                cal[java.util.Calendar.HOUR_OF_DAY] = 0
            } else {
                cal[java.util.Calendar.HOUR_OF_DAY] = 0
                cal.add(java.util.Calendar.DATE, 1)
            }
            cal[java.util.Calendar.MINUTE] = 0
            cal[java.util.Calendar.SECOND] = 0
            cal[java.util.Calendar.MILLISECOND] = 0
        }
        return cal.time
    }

    /**
     * Returns the Java id mapped from a Windows zone name when the map has an entry for it.
     * Failing that, it returns the input itself when Java knows that id; for example,
     * Europe/Berlin comes back unchanged when the map has no entry for it. Anything else, and null
     * input, gives null, and callers then fall back to calendarData's zone.
     */
    private fun resolveTimeZoneId(timeZoneId: String?) : String?
    {
        if (timeZoneId == null) {
            return null
        }

        // Windows time zone names are mapped to Java time zone IDs
        var timeZone: String? = WindowsTimeZones.WINDOWS_TIMEZONE_IDS[timeZoneId]
        if (timeZone == null) {
            if (TimeZone.getAvailableIDs().contains(timeZoneId)) {
                timeZone = timeZoneId
            }
        }
        return timeZone
    }
}
