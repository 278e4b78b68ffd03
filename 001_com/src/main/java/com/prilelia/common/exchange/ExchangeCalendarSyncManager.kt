/*
 * Keeps Exchange calendars and their appointments in step with the local calendar database for one
 * account. A full sync runs in a fixed order: it reconciles the calendar folder list, uploads
 * locally changed events, loads categories, and then downloads every appointment of the account's
 * calendars. Uploading binds or creates an Appointment, copies the event's fields, attendees,
 * attachments, reminders and recurrence onto it, then saves or deletes it on the server.
 * Downloading maps each Appointment back into an Event with its reminders, attendees, attachments,
 * occurrences and exception dates. Every server call goes through one ExchangeConnection2 built
 * from the account in the constructor.
 */
package com.prilelia.common.exchange

import app.content.UiUtils
import com.prilelia.common.account.OAuth2Provider
import com.prilelia.common.formatting.DayEntry
import com.prilelia.common.formatting.MimeTypes
import com.prilelia.common.formatting.ListSyncer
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
import com.prilelia.desktop.persistency.ObservableDbList
import com.prilelia.desktop.persistency.ICSTextUtils
import com.prilelia.notshared.AppSettings
import com.prilelia.notshared.CalendarSettings
import com.prilelia.notshared.DateFormats
import com.prilelia.notshared.EventErrorAlert
import com.prilelia.notshared.LogMemSync
import com.prilelia.desktop.foundation.DateUtils

import java.io.File
import java.text.ParseException
import java.util.Date
import java.util.TimeZone

import kotlin.math.max

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType
import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.core.service.item.Item
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema
import microsoft.exchange.webservices.data.property.complex.Attendee as ExchangeAttendee
import microsoft.exchange.webservices.data.property.complex.FileAttachment
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.complex.StringList
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import microsoft.exchange.webservices.data.property.complex.time.OlsonTimeZoneDefinition
import microsoft.exchange.webservices.data.search.CalendarView
import microsoft.exchange.webservices.data.search.FindFoldersResults
import microsoft.exchange.webservices.data.search.FindItemsResults
import microsoft.exchange.webservices.data.search.FolderView
import microsoft.exchange.webservices.data.search.ItemView
import microsoft.exchange.webservices.data.search.filter.SearchFilter

import org.apache.commons.lang.StringUtils
import org.jsoup.parser.Parser

/**
 * Works as both the connection for its account and the sync callback; the synchronized entry
 * points serialize on this instance, and Java monitors are reentrant, so the nested calls from
 * onSyncResult into onEventsFetched and onCalendarsFetched do not block.
 */
class ExchangeCalendarSyncManager(val calendarData: CalendarDataManager, val account: Account, private val programSettings: CalendarSettings) : ExchangeConnection, ExchangeSyncCallback {


    /**
     * All connection members below delegate to this object, so credentials, service and identity
     * comparison come from one place.
     */
    private val connection: ExchangeConnection2

    /**
     * Reads the user name, the password decrypted with the settings' password key, and the server
     * URL from the account, and passes the account itself as the OAuth2 provider.
     */
    init {
        val userName = account.username
        val password = account.getPassword(programSettings.passwordKey)
        val url = account.url
        val oauth2Provider = account as OAuth2Provider
        programSettings.context
        connection = ExchangeConnection2(userName, password, url, oauth2Provider, UiUtils<Any>())
    }

    override val password: String? get() = connection.password
    override val userName: String? get() = connection.userName
    /**
     * Converts a stored calendar idurl back into an EWS FolderId; uploads and downloads both
     * locate a calendar's folder this way.
     */
    fun toFolderId(idurl: String): FolderId = ExchangeConnection2.toFolderId(idurl)
    override val exchangeService: ExchangeService get() = connection.exchangeService
    override fun isSameConnection(exchangeCalendarSyncManager: ExchangeConnection): Boolean = connection.isSameConnection(exchangeCalendarSyncManager)
    /**
     * Runs the block with the connection's ExchangeService as receiver, so calls such as findItems
     * inside it go to that service.
     */
    private fun <T> runWithService(run: ExchangeService.() -> T) = connection.runWithService(run)
    /**
     * Set by onSyncResult and read by later calls; shared calendars use it to report missing
     * mailboxes and downloads use it to report progress, and it stays null until the first full
     * sync.
     */
    var syncProgressView: SyncProgressListener? = null
    /**
     * Queried from the server on first use and then kept for the life of this instance;
     * toTimeZoneId only reaches it when a name is not found in the companion settings map.
     */
    private val serverTimeZones by lazy {
        exchangeService.serverTimeZones
    }

    /**
     * Loads the account's Exchange categories; it is handed this object as its connection.
     */
    private val categoryLoader: CategoryLoader = CategoryLoader(this, account.pk, ExchangeCategory.AccountType.CALENDAR)


    /**
     * Full sync. The calendar list is reconciled first so that the uploads and downloads after it
     * work on current Calendar rows.
     */
    @Synchronized
    override fun onSyncResult(syncProgressView: SyncProgressListener, programSettings: CalendarSettings) {
        UiUtils.logMessage("Exchange sync")

        // Stored before syncCalendars runs, so missing-mailbox messages there can reach the
        // listener.
        this.syncProgressView = syncProgressView
        // First, synchronize the list of calendars
        syncCalendars()

        // Pending local changes are uploaded before the download, so the download sees the server
        // state that already contains them; null means no list of uploaded events is collected.
        onEventsFetched(programSettings, null)

        // A category failure is only logged; the download of appointments still runs.
        try {
            categoryLoader.syncCategories()
        } catch (e: Exception) {
            e.printStackTrace()
            UiUtils.printIfPresent(e)
        }


        // Downloads every calendar of the account, not just those touched by uploads.
        val calendars = calendarData.getCalendarsOfAccount(account)
        onCalendarsFetched(calendars)


    }

    /**
     * Uploads every pending event of this account and re-downloads only the calendars that
     * received uploads.
     */
    @Synchronized
    override fun onEventsFetched(programSettings: CalendarSettings, syncedEvents: MutableList<Event>?) {

        // Collects the calendar keys of successful uploads; a set, so each calendar is refreshed
        // once however many of its events were uploaded.
        val uploadeventCalendarIDs = HashSet<Int>()

        // Selects only events marked for upload whose calendar belongs to this account, with the
        // account key bound as a string argument.
        @Suppress("UNCHECKED_CAST")
        val uploadevents = Database.getInstance().selectWhereArgs(Event::class.java, "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)",
                *arrayOf<Any>(account.pk.toString())) as List<Event>

        UiUtils.logMessage("Exchange: runUpload ${uploadevents.size} events")

        // Each event is uploaded on its own; when one throws, the loop saves nothing for it, does
        // not count its calendar, and goes on with the next event.
        for (event in uploadevents) {
            try {
                uploadEvent(event, programSettings)
                uploadeventCalendarIDs.add(event.fkCalendar)
                syncedEvents?.add(event)
            } catch (e: Exception) {
                e.printStackTrace()
                UiUtils.printIfPresent(e)
                e.printStackTrace()
            }
        }
        if (!uploadeventCalendarIDs.isEmpty()) {

            // Only refresh the calendars that were uploaded to
            val changedCalendar = uploadeventCalendarIDs.map { calendarData.getCalendarByPk(it) }
            // Reading the calendars back from the server stores the identifiers, attachment ids
            // and server changes that the uploads produced.
            onCalendarsFetched(changedCalendar.toList())

        }

        // After any upload attempt, including failed ones, the data manager is refreshed on its
        // thread pool instead of the caller's thread.
        if (uploadevents.size > 0) {
            CalendarDataManager.threadPool.execute {
                calendarData.refresh()
            }
        }
    }

    /**
     * Uploads a single event to Exchange.
     */
    @Suppress("CascadeIf")
    private fun uploadEvent(event: Event, programSettings: CalendarSettings) {
        // The Appointment is found in one of three ways: bound by the stored identifier, searched
        // as an occurrence of a series for recurrence exceptions, or newly created.
        UiUtils.logMessage("Exchange: Upload ${event.title}")
        LogMemSync.logMessage(LogMemSync.Message.MessageType.UPLOAD_MODIFY, "Exchange: Upload ${event.title}")
        // The event must belong to a calendar; the calendar's idurl gives the folder used for the
        // occurrence search and for saving new appointments.
        val calendar = calendarData.getCalendarOf(event)!!
        val calendarfolderid = toFolderId(calendar.idurl)
        var appointment: Appointment

        // The body is loaded right after binding, with the same body type that downloads request.
        if (event.identifier != null) {
            // bind to existing event
            try {
                appointment = Appointment.bind(exchangeService, ItemId.getItemIdFromString(event.identifier))
                bindAppointmentBody(appointment)
            } catch (e: ServiceResponseException) {
                // A server item that no longer exists is created again as a new appointment,
                // without a recurrence.
                if (e.errorCode == ServiceError.ErrorItemNotFound) {
                    // no item -> create a new one
                    appointment = Appointment(exchangeService)
                    appointment.recurrence = null
                } else if (e.errorCode == ServiceError.ErrorRecurrenceHasNoOccurrence) {
                    // When the series has no such occurrence and the event was deleted locally,
                    // only the local copy is removed and nothing is sent.
                    if (event.isDeleted) {
                        calendarData.deleteSingleEvent(event, true, true)
                        event.isNeedsUpload = false
                        return
                    }
                    appointment = Appointment(exchangeService)
                    appointment.recurrence = null
                } else {
                    // Any other bind error ends the upload: the event is marked as failed with the
                    // error code and message, and is no longer pending.
                    UiUtils.printIfPresent(e)
                    event.isNeedsUpload = false
                    event.isUploadError = true
                    event.errorMessage = "${e.errorCode}: ${e.localizedMessage}"
                    Database.getInstance().save(event)
                    return
                }
            }
        } else if (event.isRecurrenceException) {
            // This is an exception of a recurring event. We have to find the specific occurrence.
            val origEvent = calendarData.getEventByPk(event.fkOrigEvent)
            // The view starts and ends at the original start time and holds at most 100
            // appointments, so it lists the items that begin at that instant.
            val appointments = exchangeService.findAppointments(calendarfolderid, CalendarView(event.origStartTime, event.origStartTime, 100))
            // A candidate must start at exactly the original start, be an occurrence or an
            // existing exception, and have a recurring master whose id equals the master event's
            // identifier; each candidate costs one extra server call to bind its master.
            val matchingAppointments = appointments
                    .filter { singleappointment ->
                        singleappointment.start == event.origStartTime && (singleappointment.appointmentType == AppointmentType.Occurrence || singleappointment.appointmentType == AppointmentType.Exception) && Appointment.bindToRecurringMaster(exchangeService, singleappointment.id).id.uniqueId == origEvent.identifier
                    }
            // Only the first matching occurrence is used.
            val firstMatch = matchingAppointments.firstOrNull()

            if (firstMatch != null) {
                appointment = firstMatch
            } else {
                // Recurrence not found, so it is created as a single event.
                if (event.isDeleted) {
                    calendarData.deleteSingleEvent(event, true, true)
                    return
                } else {
                    UiUtils.logMessage("Recurrence occurrence not found! Creating as single event.")
                    // The exception then becomes a separate appointment in the calendar folder,
                    // with no link to the series.
                    appointment = Appointment(exchangeService)
                }
            }
        } else {
            // create a new event
            appointment = Appointment(exchangeService)
        }

        // Becomes true only when attendees remain after the data entry below; it selects whether
        // invitations or updates are sent on save.
        var updateAttendees = false
        // A meeting counts as organized by someone else when it has an organizer that differs from
        // the account user name, compared ignoring case; such meetings only get categories,
        // visibility, free/busy, reminders and responses written, never subject, time, attendees
        // or attachments.
        val organizedByOther = event.isMeeting && StringUtils.isNotBlank(event.organizer) && !StringUtils.equalsIgnoreCase(event.organizer, account.username)

        // Data entry
        if (event.isNew || !organizedByOther) {
            appointment.subject = event.title
            appointment.location = event.location
            appointment.body = MessageBody.getMessageBodyFromText(event.comment ?: "")
            // The body type follows the content: an HTML comment is sent as HTML, anything else as
            // plain text.
            if (AppUtils.isHtml(event.comment ?: "")) {
                appointment.body.bodyType = BodyType.HTML
            } else {
                appointment.body.bodyType = BodyType.Text
            }
            // Lazy, so the recurrence is only parsed when the event is recurring.
            val parsedRecurrence by lazy { calendarData.getParsedRecurrence(event) }

            // A recurring event takes its start and end from the parsed recurrence instead of the
            // event fields.
            if (event.isRecurring && parsedRecurrence != null) {
                appointment.start = parsedRecurrence!!.startDateTime
                appointment.end = parsedRecurrence!!.endDateTime
            } else {
                appointment.start = event.startTime
                // A missing end time falls back to the start time.
                appointment.end = event.endTime ?: event.startTime
                // An all-day event lasts at least one day: an end before start plus one day is
                // moved to that point, so an end equal to the start on the 5th becomes the start
                // of the 6th.
                if (event.isAllday) {
                    val dayAfterStart = calendarData.addDays(1, event.startTime)

                    if (appointment.end.before(dayAfterStart)) {
                        appointment.end = dayAfterStart
                    }
                }
            }

            appointment.isAllDayEvent = event.isAllday
            // Recurrence exceptions keep the time zones they already have on the server, which
            // belong to the series.
            if (!event.isRecurrenceException) {
                appointment.startTimeZone = OlsonTimeZoneDefinition(calendarData.timeZone)
                appointment.endTimeZone = OlsonTimeZoneDefinition(calendarData.timeZone)
                UiUtils.logMessage("Exchange tz set to ${appointment.startTimeZone}")

                // The calendar's zone is set first; all-day events keep it for both ends, other
                // events replace it only for an end whose event zone is set.
                if (event.isAllday) {
                    // All-day events use the calendar's time zone.
                    appointment.startTimeZone = OlsonTimeZoneDefinition(calendarData.timeZone)
                    appointment.endTimeZone = appointment.startTimeZone
                } else {
                    if (event.startTimeZone != null) {
                        appointment.startTimeZone = OlsonTimeZoneDefinition(TimeZone.getTimeZone(event.startTimeZone))
                    }
                    if (event.endTimeZone != null) {
                        appointment.endTimeZone = OlsonTimeZoneDefinition(TimeZone.getTimeZone(event.endTimeZone))
                    }

                }
            }

            // toExchangeRecurrence returns null for frequencies it cannot map, which also removes
            // any recurrence from the appointment.
            if (event.isRecurring) {
                appointment.recurrence = toExchangeRecurrence(parsedRecurrence)
            } else if (!event.isRecurrenceException && event.identifier != null) {
                // Remove the recurrence of an existing appointment whose event is no longer recurring.
                if (appointment.id != null && appointment.recurrence != null) {
                    // Clearing the recurrence of an already stored appointment turns a former
                    // series into a single appointment on the server.
                    appointment.recurrence = null
                }
            }

            // Required attendees are the plain attendees whose subtype is null, NONE or REQUIRED;
            // optional ones are gathered separately below.
            val attendees = event.getAttendees(programSettings.context, calendarData).filter {
                it.relation == Attendee.RelationType.ATTENDEE && (it.relationSubType == null || it.relationSubType == Attendee.RelationSubType.NONE || it.relationSubType == Attendee.RelationSubType.REQUIRED)
            }.toMutableList()

            // Reading the organizer of an appointment that does not carry that property throws
            // ServiceObjectPropertyException, which is only logged here.
            try {
                if (appointment.organizer != null) {
                    val organizer = appointment.organizer
                    // When the organizer appears in the server's required attendees, a local
                    // ORGANIZER entry for that address is added, so the local list handed to
                    // ListSyncer also holds the organizer's entry.
                    appointment.requiredAttendees.items.firstOrNull{ StringUtils.equalsIgnoreCase(it.address, organizer.address) }?.apply {
                        val newAttendee = Attendee()
                        newAttendee.fkEvent = event.pk
                        newAttendee.value = organizer.name
                        newAttendee.email = organizer.address
                        newAttendee.relation = Attendee.RelationType.ORGANIZER
                        attendees.add(newAttendee)
                    }
                }
            } catch (e: ServiceObjectPropertyException) {
                UiUtils.logMessage("Organizer not found")
            }

            // Reconciles the local required attendees with the appointment's required attendee
            // list through ExchangeAttendeeSync, which is told that these are the required ones.
            ListSyncer.syncLists(attendees, appointment.requiredAttendees.items, ExchangeAttendeeSync(appointment, true))

            val optAttendee = event.getAttendees(programSettings.context, calendarData).filter {
                it.relation == Attendee.RelationType.ATTENDEE && it.relationSubType == Attendee.RelationSubType.OPTIONAL
            }
            // Same reconciliation for optional attendees, with false marking the optional list.
            ListSyncer.syncLists(optAttendee, appointment.optionalAttendees.items, ExchangeAttendeeSync(appointment, false))

            // If this is not a recurrence exception, remove the organizer from the list of
            // required and optional attendees.
            if (!event.isRecurrenceException) {
                // The organizer is removed from both lists after syncing, so the organizer is
                // never sent as one of their own attendees; a missing organizer property is only
                // logged.
                try {
                    val organizer = appointment.organizer
                    appointment.requiredAttendees.removeAll { StringUtils.equalsIgnoreCase(it.address, organizer?.address) }
                    appointment.optionalAttendees.removeAll { StringUtils.equalsIgnoreCase(it.address, organizer?.address) }
                } catch (e: ServiceObjectPropertyException) {
                    UiUtils.logMessage("Organizer not found")
                }
            }


            // Invitations are only sent if the appointment has attendees.
            updateAttendees = appointment.requiredAttendees.count > 0 || appointment.optionalAttendees.count > 0

            // With no attendees left, both lists are emptied and the save below sends no
            // invitations.
            if (updateAttendees == false) {
                appointment.optionalAttendees.clear()
                appointment.requiredAttendees.clear()
            }

            // Attachments
            for (attachment in event.get_AttachmentsIncludingDeleted()) {
                // Attachments fall into three cases: marked deleted, new without a server file id,
                // or existing with a file id.
                if (attachment.deleted) {
                    // Delete
                    appointment.attachments.firstOrNull { it.id == attachment.fileId }?.let { appointment.attachments.remove(it) }
                } else if (attachment.fileId == null) {
                    // Add
                    val file = appointment.attachments.addFileAttachment(attachment.title, ExchangeAttachments.getAttachmentFile(attachment, programSettings.context).inputStream())
                    // A new attachment is read from its local file and sent with the local MIME
                    // type.
                    file.contentType = attachment.mimeType
                } else {
                    // Modify attachment (may be name or content only)
                    val fileAttachment = appointment.attachments.items.firstOrNull { it.id == attachment.fileId }
                    // Only file attachments can be renamed; any other attachment type with that id
                    // is left as it is.
                    if (fileAttachment is FileAttachment) {
                        // If the name doesn't match, we need to upload the file again
                        if (fileAttachment.name != attachment.title) {
                            // A rename needs the content uploaded again, so the server file is
                            // first loaded into a temporary file and re-added under the new title.
                            val tmpFile = File.createTempFile("exchange", "dat")
                            fileAttachment.load(tmpFile.absolutePath)
                            appointment.attachments.remove(fileAttachment)
                            appointment.attachments.addFileAttachment(attachment.title, tmpFile.absolutePath).contentType = attachment.mimeType
                            // Clearing the file id marks the attachment as having no server copy;
                            // after a successful save the attachment rows are rebuilt from the
                            // server by loadAttachments.
                            attachment.fileId = null
                        }
                    }
                }
            }

        }

        // Categories are written only when the event has some; the encoded stored string is split
        // and decoded into separate names.
        if (event.exchangeCategories != null) {
            appointment.categories = StringList(MimeTypes.splitAndDecode(StringUtils.defaultString(event.exchangeCategories)))
        }
        // Visibility and free/busy status are written for every event, including meetings
        // organized by others.
        appointment.sensitivity = event.visibility.asExchange()
        appointment.legacyFreeBusyStatus = event.transparency.asExchange()

        // Only the first local reminder is sent, since an appointment holds one reminder time;
        // with no reminders the reminder is switched off.
        val remindersBefore = event.getReminders(programSettings.context, calendarData)
        appointment.isReminderSet = !remindersBefore.isNullOrEmpty()
        if (!remindersBefore.isNullOrEmpty()) {
            appointment.reminderMinutesBeforeStart = remindersBefore[0].inMinutes
        }

        // A deleted event first sends any pending meeting response, where a failed response is
        // only printed, and then removes the server item.
        if (event.isDeleted) {
            try {
                setResponseType(event, appointment)
            } catch (e: ServiceResponseException) {
                e.printStackTrace()
            }
            // A new appointment with no id has nothing on the server to delete.
            if (appointment.id != null) {
                // Setting 0 deletes permanently, 2 moves to Deleted Items, and any other value,
                // including the default 1, soft deletes.
                val deleteOnSync = AppSettings.getInt("syncexdelevents", 1)

                // 0: delete permanently, 2: move to the deleted items, otherwise soft delete
                if (deleteOnSync == null || deleteOnSync != 0) {

                    if (deleteOnSync == 2) {
                        appointment.delete(DeleteMode.MoveToDeletedItems)
                    } else {
                        appointment.delete(DeleteMode.SoftDelete)
                    }
                } else {
                    appointment.delete(DeleteMode.HardDelete)
                }
            }
            // Series and single events are removed locally; a deleted recurrence exception stays
            // as a row that is no longer pending.
            if (!event.isRecurrenceException) {
                calendarData.deleteSingleEvent(event, true, true)
                event.isNeedsUpload = false
                return
            }
            event.isNeedsUpload = false
            Database.getInstance().save(event)
            return
        }

        // An appointment with an id is updated with automatic conflict resolution; one without an
        // id is created in the calendar's folder.
        try {
            if (appointment.id != null) {
                LogMemSync.logMessage(LogMemSync.Message.MessageType.UPLOAD_MODIFY, "Upload Exchange ${event.title}")
                appointment.update(ConflictResolutionMode.AutoResolve, if (updateAttendees) SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy else SendInvitationsOrCancellationsMode.SendToNone)
            } else {
                LogMemSync.logMessage(LogMemSync.Message.MessageType.UPLOAD_CREATE, "Upload Exchange ${event.title}")
                appointment.save(calendarfolderid, if (updateAttendees) SendInvitationsMode.SendToAllAndSaveCopy else SendInvitationsMode.SendToNone)
            }


            // Success
            event.clearAttachmentsFromDB()
            // The attachment rows are rebuilt from the saved appointment, so renamed or new
            // attachments get the file ids assigned by the server.
            loadAttachments(appointment, event)
            // A successful save clears any error from an earlier attempt.
            event.isUploadError = false

            // Store the Exchange identifier of the appointment
            val hadIdentifier = StringUtils.isNotBlank(event.identifier)
            // Reads the id of the saved appointment, which holds the new identifier for
            // appointments just created.
            event.identifier = appointment.id.uniqueId

            // The event is saved through the data manager only when it receives its first
            // identifier; the final database save below runs in every case.
            if (!hadIdentifier && StringUtils.isNotBlank(event.identifier)) {
                // Save
                calendarData.saveEvent(event)
            }

        } catch (e: ServiceResponseException) {
            UiUtils.printIfPresent(e)
            e.printStackTrace()
            e.printStackTrace()
            // Invalid recipients are reported to the user later; the event is marked failed and is
            // not retried, since it is no longer pending afterwards.
            if (e.errorCode == ServiceError.ErrorInvalidRecipients) {
                event.isUploadError = true
                event.errorMessage = "${e.localizedMessage} (${e.errorCode})"
                EventErrorAlert.showErrorLater(event, e.localizedMessage, programSettings)

            } else if (e.errorCode == ServiceError.ErrorInvalidPropertySet) {
                // bind to the existing event again and update it
                appointment = Appointment.bind(exchangeService, ItemId.getItemIdFromString(event.identifier))

                // After an invalid property set the appointment is bound again and only reminders,
                // categories, visibility and free/busy are written, leaving out the fields that
                // caused the error.
                val reminders = event.getReminders(programSettings.context, calendarData)
                appointment.isReminderSet = !reminders.isNullOrEmpty()
                if (!reminders.isNullOrEmpty()) {
                    appointment.reminderMinutesBeforeStart = reminders[0].inMinutes
                }

                if (event.exchangeCategories != null) {
                    appointment.categories = StringList(MimeTypes.splitAndDecode(StringUtils.defaultString(event.exchangeCategories)))
                }
                appointment.sensitivity = event.visibility.asExchange()
                appointment.legacyFreeBusyStatus = event.transparency.asExchange()

                LogMemSync.logMessage(LogMemSync.Message.MessageType.UPLOAD_MODIFY, "Upload Exchange ${event.title}")
                appointment.update(ConflictResolutionMode.AutoResolve, if (updateAttendees) SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy else SendInvitationsOrCancellationsMode.SendToNone)
            } else {
                // Any other server error marks the event as failed with its message and code.
                event.isUploadError = true
                event.errorMessage = "${e.localizedMessage} (${e.errorCode})"
            }
        }


        // A pending meeting response is sent after the save; the identifier is read again because
        // responding works on the stored appointment.
        try {
            if (event.exchangeResponseTypeToUpload != null && event.exchangeResponseTypeToUpload > 0) {
                LogMemSync.logMessage(LogMemSync.Message.MessageType.UPLOAD_CREATE, "Send meeting response ${event.title}")
                setResponseType(event, appointment)
                event.isUploadError = false
                event.identifier = appointment.id.uniqueId
            }
        } catch (e: ServiceResponseException) {
            UiUtils.printIfPresent(e)
            e.printStackTrace()
            e.printStackTrace()
            if (e.errorCode == ServiceError.ErrorInvalidRecipients) {
                event.isUploadError = true
                event.errorMessage = "${e.localizedMessage} (${e.errorCode})"
                EventErrorAlert.showErrorLater(event, e.localizedMessage, programSettings)
            } else {
                event.isUploadError = true
                event.errorMessage = "${e.localizedMessage} (${e.errorCode})"
            }
        }

        // The event stops being pending and is saved whether the upload succeeded or was marked
        // failed, so failed uploads are not retried on the next sync unless marked pending again.
        event.isNeedsUpload = false
        Database.getInstance().save(event)
        LogMemSync.logMessage(LogMemSync.Message.MessageType.UPLOAD_CREATE, "Upload Exchange finished ${event.title}")

    }

    /**
     * Sends the meeting response stored on the event for the appointment.
     *
     * @param event Event with the response to send
     * @param appointment Appointment to respond to
     */
    private fun setResponseType(event: Event, appointment: Appointment) {
        // Positive values are pending responses and 0 means none; the value is read as an ordinal
        // into MeetingResponseType.values(), so it depends on that enum's order.
        if (event.exchangeResponseTypeToUpload != null && event.exchangeResponseTypeToUpload > 0) {
            try {
                // Only accept, tentative and decline send anything, each with true so a response
                // message goes out; any other type is cleared without sending.
                when (MeetingResponseType.values()[event.exchangeResponseTypeToUpload!!]) {
                    MeetingResponseType.Accept -> appointment.accept(true)
                    MeetingResponseType.Tentative -> appointment.acceptTentatively(true)
                    MeetingResponseType.Decline -> appointment.decline(true)
                    else -> {}
                }
            } catch (e1: ServiceResponseException) {
                e1.printStackTrace()
                throw e1
            }
            // Reached only when no exception was thrown, so a failed response stays pending on the
            // event.
            event.exchangeResponseTypeToUpload = 0
        }
    }

    /**
     * Maps a parsed local recurrence onto an EWS pattern; null input or an unmapped frequency
     * gives null.
     */
    private fun toExchangeRecurrence(recurrence: ParsedRecurrence?): Recurrence? {
        if (recurrence == null) return null
        val exchangeRecurrence: Recurrence? = when (recurrence.freq) {
            // An interval below 1, such as 0, is raised to 1 for every pattern that takes one.
            RecurrenceFreqType.DAILY -> Recurrence.DailyPattern(recurrence.startDateTime, max(recurrence.interval, 1))
            RecurrenceFreqType.WEEKLY -> Recurrence.WeeklyPattern(recurrence.startDateTime, max(recurrence.interval, 1)).apply {
                // The weekday set is cleared first and then filled only with the days chosen
                // below.
                daysOfTheWeek.clear()
                if (recurrence.isWeekdaySelected) {
                    // Index 0 to 6 matches local weekday 1 to 7, and the same index selects the
                    // DayOfTheWeek constant; index 0 pairs local weekday 1 with the first
                    // constant.
                    for (index in 0 until 7) {
                        if (recurrence.isActiveOnWeekday(index + 1)) {
                            daysOfTheWeek.add(DayOfTheWeek.values()[index])
                        }
                    }
                } else {
                    // Without selected weekdays the series repeats on the start day: DAY_OF_WEEK
                    // runs 1 for Sunday to 7 for Saturday, so a Wednesday start gives 4 and index
                    // 3.
                    daysOfTheWeek.add(DayOfTheWeek.values()[calendarData.createCalendarAt(recurrence.startDateTime)[java.util.Calendar.DAY_OF_WEEK] - 1])
                }

            }
            RecurrenceFreqType.MONTHLY -> {
                if (recurrence.isWeekdaySelected) {
                    // All weekdays with month week -1 becomes the last day of the month.
                    if (recurrence.isAllWeekdaysSelected && recurrence.monthWeek == -1) {
                        Recurrence.RelativeMonthlyPattern(recurrence.startDateTime, max(1, recurrence.interval), DayOfTheWeek.Day, DayOfTheWeekIndex.Last)
                    }
                    else {
                        // Otherwise the first selected weekday is used with the week index: month
                        // week 2 maps to DayOfTheWeekIndex.values()[1], and 0 or any negative
                        // value maps to Last.
                        Recurrence.RelativeMonthlyPattern(recurrence.startDateTime, max(1, recurrence.interval), DayOfTheWeek.values()[recurrence.firstSelectedWeekday - 1], if (recurrence.monthWeek > 0) DayOfTheWeekIndex.values()[recurrence.monthWeek - 1] else DayOfTheWeekIndex.Last)
                    }
                } else {
                    // Without weekdays the series repeats on the day of the month of its start
                    // date, in the data manager's calendar.
                    Recurrence.MonthlyPattern(recurrence.startDateTime, max(recurrence.interval, 1), calendarData.createCalendarAt(recurrence.startDateTime)[java.util.Calendar.DAY_OF_MONTH])
                }
            }
            RecurrenceFreqType.YEARLY -> {
                val calendar = calendarData.createCalendarAt(recurrence.startDateTime)
                // Calendar.MONTH counts from 0, so a March start gives 2 and selects
                // Month.values()[2]; the day of the month is taken from the same date, and no
                // interval is passed.
                Recurrence.YearlyPattern(recurrence.startDateTime, Month.values()[calendar[java.util.Calendar.MONTH]], calendar[java.util.Calendar.DAY_OF_MONTH])
            }
            else -> null
        }
        // An until date becomes the series end date; without it no end date is set here.
        if (exchangeRecurrence != null && recurrence.untilDatetime != null) {
            exchangeRecurrence.endDate = recurrence.untilDatetime
        }
        return exchangeRecurrence
    }

    /**
     * Downloads every appointment of the given calendars and replaces their local events.
     */
    @Synchronized
    override fun onCalendarsFetched(changedCalendars: List<Calendar>) {
        runWithService {
            for (calendar in changedCalendars) {
                // One item view of Int.MAX_VALUE asks for the whole folder in a single request.
                val items = findItems(toFolderId(calendar.idurl), ItemView(Int.MAX_VALUE))
                for (item in items) {
                    if (item is Appointment) {
                        processAppointment(item, calendar, syncProgressView = syncProgressView)
                    }
                }
            }
        }
        // The data manager's cache is cleared only after every calendar was processed, so readers
        // rebuild from the new rows.
        calendarData.clearCache()
        // Stale upload files are removed from the app context's storage after the download.
        ExchangeAttachments.deleteStaleUploads(programSettings.context)


        // Listeners are notified on the FX thread, since this method runs on a sync thread.
        DialogUtils.runOnFxThread {
            calendarData.notifyDaysChanged()
        }
    }

    /**
     * Stores an Exchange appointment as a local event. Occurrences of a series are passed with their master appointment.
     */
    fun processAppointment(appointment: Appointment, calendar: Calendar, masterAppointment: Appointment? = null, syncProgressView: SyncProgressListener? = null) {
        // Loads the body, finds or creates the local event by identifier, copies the fields,
        // rewrites reminders, attendees and attachments, handles modified and deleted occurrences,
        // and saves; any load failure skips the appointment without changing local data.
        UiUtils.logMessage("Process event of ${calendar.name}")
        try {
            // The body is first loaded with the configured body type; a request error retries with
            // the server's default body type.
            try {
                bindAppointmentBody(appointment)
            } catch (e: ServiceRequestException) {
                UiUtils.logMessage(e.localizedMessage)
                appointment.load(PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body))
            }
        } catch (e: ServiceResponseException) {
            // Errors from the retry end processing of this appointment; a request error logs the
            // properties already loaded, one per line, to help trace it.
            e.printStackTrace()
            UiUtils.printIfPresent(e)
            return
        } catch (e: ServiceRequestException) {
            UiUtils.logMessage("ServiceRequestException: " + appointment.propertyBag.properties.map {
                try {
                    "${it.key?.xmlElement ?: ""}: ${it.value ?: ""}"
                } catch (t: Throwable) {
                    "error"
                }
            }.joinToString("\n"))
            return
        }

        // Appointments are matched to local events by EWS unique id within the calendar; unmatched
        // ones create a new Event.
        val event = CalendarDataManager.findEventByIdentifier(calendar, appointment.id.uniqueId) ?: Event()
        // Taken before any field changes; a new event has no stored attachment rows to clear
        // later.
        val unsavedNew = event.isUnsavedNew
        event.fkCalendar = calendar.pk
        // Occurrences are linked to the local event of their master, which processAppointment has
        // already saved before it recurses, so the lookup finds it.
        if (masterAppointment != null) {
            event.setFkOrigEventID(masterAppointment.id.uniqueId)
            event.fkOrigEvent = CalendarDataManager.findEventByIdentifier(calendar, masterAppointment.id.uniqueId).pk
            event.origStartTime = appointment.originalStart
        }
        event.identifier = appointment.id.uniqueId
        event.setiCalUID(appointment.iCalUid)
        event.title = appointment.subject
        event.setCreationDate(appointment.dateTimeCreated)
        event.setModificationDate(appointment.lastModifiedTime)
        event.location = appointment.location
        // A missing body gives an empty comment.
        event.comment = appointment.body?.toString() ?: ""

        // Unwrap single font or span wrappers around the content
        val bodyElement = AppUtils.parseHtml(event.comment).body()
        // Single font or span wrappers are stripped level by level until the body has several
        // children or another tag; for example span, then div "a", div "b" leaves the two divs.
        var children = bodyElement.children()
        while (children.size == 1 && (children[0].tagName() == "font" || children[0].tagName() == "span")) {
            children = children[0].children()
        }
        // The body counts as rich only when some child is not a div without element children, so
        // divs that hold only text are treated as plain lines.
        val hasRichContent = children.any { !(it.tagName() == "div" && it.children().size <= 0) }
        // Plain bodies are turned into text: the first node of each child becomes a line and lines
        // are joined with newlines, so div "a", div "b" becomes "a\nb"; the trailing newline is
        // dropped and the result trimmed.
        if (!hasRichContent) {
            // Only plain lines: convert the comment to text
            val builder = StringBuilder()
            if (children.size > 0) {
                for (child in children) {
                    if (child.childNodeSize() > 0) {
                        builder.append(Parser.unescapeEntities(child.childNode(0).toString(), true))
                    }
                    builder.append("\n")
                }
                if (builder.length > 0) {
                    builder.deleteCharAt(builder.length - 1)
                }
            } else if (bodyElement.childNodeSize() > 0) {
                // A body without element children uses its first node, such as a bare text node.
                builder.append(Parser.unescapeEntities(bodyElement.childNode(0).toString(), true))
            }
            event.comment = StringUtils.trim(builder.toString())
        }

        event.startTime = appointment.start
        if (appointment.timeZone != null || appointment.startTimeZone != null) {
            // The zone comes from the start zone's Windows id, or from the appointment's time zone
            // name through toTimeZoneId, and is mapped to an Olson id; no match stores null.
            event.startTimeZone = WindowsTimeZones.WINDOWS_TIMEZONE_IDS[appointment.startTimeZone?.id ?: toTimeZoneId(appointment.timeZone)]
        }
        if (appointment.timeZone != null || appointment.endTimeZone != null) {
            event.endTimeZone = WindowsTimeZones.WINDOWS_TIMEZONE_IDS[appointment.endTimeZone?.id ?: toTimeZoneId(appointment.timeZone)]
        }
        event.endTime = appointment.end
        event.isAllday = appointment.isAllDayEvent
        // All-day times are moved from the appointment's zone into the data manager's zone before
        // rounding; a zone without a mapping is only logged and the time stays unconverted.
        if (event.isAllday && (appointment.timeZone != null || appointment.startTimeZone != null)) {
            val olsonId = WindowsTimeZones.WINDOWS_TIMEZONE_IDS[appointment.startTimeZone?.id ?: toTimeZoneId(appointment.timeZone)]
            if (olsonId != null) {
                event.startTime = DateUtils.convertTimeZone(event.startTime, TimeZone.getTimeZone(olsonId), calendarData.timeZone)
            } else {
                UiUtils.logMessage("TimeZone not found: " + (appointment.startTimeZone?.id ?: appointment.timeZone))
            }
        }
        if (event.isAllday && (appointment.timeZone != null || appointment.endTimeZone != null)) {
            val olsonId = WindowsTimeZones.WINDOWS_TIMEZONE_IDS[appointment.endTimeZone?.id ?: toTimeZoneId(appointment.timeZone)]
            if (olsonId != null) {
                event.endTime = DateUtils.convertTimeZone(event.endTime, TimeZone.getTimeZone(olsonId), calendarData.timeZone)
            } else {
                UiUtils.logMessage("EndTimeZone not found: " + (appointment.endTimeZone?.id ?: appointment.timeZone))
            }
        }
        // All-day times are then rounded to a day start, which also absorbs small offsets left by
        // the zone conversion.
        if (event.isAllday) {
            event.startTime = toDayStart(event.startTime!!)
            event.endTime = toDayStart(event.endTime!!)
        }
        // Categories are stored as one encoded string, the form that uploads split and decode
        // again.
        event.exchangeCategories = DayEntry.joinEncoded(appointment.categories)

        // The series zone is passed to the rule conversion together with the calendar zone; it
        // stays null when the zone has no Olson mapping.
        var zone: TimeZone? = null
        if (appointment.timeZone != null || appointment.startTimeZone != null) {
            WindowsTimeZones.WINDOWS_TIMEZONE_IDS[appointment.startTimeZone?.id ?: toTimeZoneId(appointment.timeZone)]?.let {
                zone = TimeZone.getTimeZone(it)
            }
        }
        var recurrence = ExchangeCalendarUtils.recurrenceToRrule(appointment.recurrence, zone, calendarData.timeZone)
        if (recurrence != null) {
            // The rule gets a newline, then DTSTART and DTEND lines, each ended by a newline.
            val rule = recurrence + '\n'
            // All-day series use date-only values in the data manager's zone; other series use
            // date-times tagged with the event's zone, or the calendar's zone when the event has
            // none.
            if (event.isAllday) {
                recurrence = rule + "DTSTART;VALUE=DATE:" + ICSTextUtils.formatDate(event.startTime, calendarData.timeZone.id) + "\nDTEND;VALUE=DATE:" +
                        ICSTextUtils.formatDate(event.endTime, calendarData.timeZone.id) + '\n'
            } else {
                val startTimeZone = event.startTimeZone ?: calendar.timezoneNotNull
                val endTimeZone = event.endTimeZone ?: calendar.timezoneNotNull
                recurrence = rule + "DTSTART;TZID=" + startTimeZone + ':' + ICSTextUtils.formatDateTime(event.startTime, startTimeZone) +
                        "\nDTEND;TZID=" + endTimeZone + ':' + ICSTextUtils.formatDateTime(event.endTime, endTimeZone) + '\n'
            }
        }
        // Null when the appointment has no recurrence, which makes the event a single event.
        event.recurrence = recurrence
        event.visibility = SimpleEvent.VisibilityType.fromExchange(appointment.sensitivity)
        event.transparency = SimpleEvent.TransparencyType.fromExchange(appointment.legacyFreeBusyStatus)
        // The cached parse and the stored ParsedRecurrence rows are dropped, so the recurrence is
        // parsed again from the new rule.
        event.set_parsedRecurrence(null)
        if (event.pk > 0) {
            Database.getInstance().deleteWhere("fkEvent=?", ParsedRecurrence::class.java, listOf(event.pk))
        }
        // Stores the ordinal of the user's response, with Unknown when it cannot be read.
        event.setExchangeMyResponseType(getMyResponseType(appointment).ordinal)
        // Each of these properties may be missing on an appointment; a missing one is logged and
        // the event keeps its previous value.
        try {
            event.setExchangeAppointmentReplyTime(appointment.appointmentReplyTime)
        } catch (e: ServiceObjectPropertyException) {
            UiUtils.logMessage(e.localizedMessage)
        }
        try {
            event.setExchangeIsResponseRequested(appointment.isResponseRequested)
        } catch (e: ServiceObjectPropertyException) {
            UiUtils.logMessage(e.localizedMessage)
        }
        try {
            event.setFromMe(appointment.isFromMe)
        } catch (e: ServiceObjectPropertyException) {
            UiUtils.logMessage(e.localizedMessage)
        }
        try {
            event.setMeeting(appointment.isMeeting)
        } catch (e: ServiceObjectPropertyException) {
            UiUtils.logMessage(e.localizedMessage)
        }
        // All-day events keep no time zones; their times are already in the data manager's zone.
        if (ignoresTimeZones(event)) {
            event.startTimeZone = null
            event.endTimeZone = null
        }
        // Saved before reminders and attendees are written, since those rows use event.pk as their
        // foreign key.
        Database.getInstance().save(event)

        // Reminders
        Database.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk))
        // Reminder rows and cache are reset first, so the event ends with at most the single
        // reminder the appointment carries.
        event.setHasReminders(false)
        event.set_cachedReminders(ArrayList())
        try {
            if (appointment.isReminderSet) {
                val reminder = Reminder()
                reminder.setFkEvent(event.pk)
                reminder.setMinutes(appointment.reminderMinutesBeforeStart)
                Database.getInstance().save(reminder)
                event.get_cachedReminders().add(reminder)
            }
        } catch (e: ServiceObjectPropertyException) {
            e.printStackTrace()
            UiUtils.logMessage(e.localizedMessage)
        }

        // Attendees
        Database.getInstance().deleteWhere("fkEvent=?", Attendee::class.java, listOf(event.pk))
        // Attendee rows are deleted and rebuilt from the appointment on every download.
        event.setHasAttendees(false)
        val attendees = ArrayList<Attendee>()
        // Stays empty when the organizer cannot be read, and is then stored as the event
        // organizer.
        var organizerAddress = ""
        try {
            organizerAddress = appointment.organizer?.address ?: ""
            if (appointment.organizer != null) {
                val organizer = Attendee()
                organizer.fkEvent = event.pk
                organizer.value = appointment.organizer.name
                organizer.email = appointment.organizer.address
                organizer.relation = Attendee.RelationType.ORGANIZER
                organizer.relationSubType = Attendee.RelationSubType.REQUIRED
                Database.getInstance().save(organizer)
                attendees.add(organizer)
            }
        } catch (e: ServiceObjectPropertyException) {
            // the appointment has no organizer
        }
        event.organizer = organizerAddress
        // A required attendee whose address equals the organizer's, case-sensitively, is skipped,
        // since the organizer is already stored with the ORGANIZER relation.
        for (reqAttendee in appointment.requiredAttendees) {
            if (!StringUtils.equals(reqAttendee.address, organizerAddress)) {
                attendees.add(createAttendee(event, reqAttendee, true))
            }
        }
        // Optional attendees are stored without comparing them to the organizer.
        for (optAttendee in appointment.optionalAttendees) {
            attendees.add(createAttendee(event, optAttendee, false))
        }
        // Entries matching the account's own e-mail get the user's response as their status and
        // are saved again.
        for (attendee in attendees.filter { it.isUserSelf(account.userEmail) }) {
            attendee.setStatus(Attendee.StatusType.fromExchange(getMyResponseType(appointment)))
            Database.getInstance().save(attendee)
        }
        event.set_cachedAttendees(attendees)

        // Modified occurrences of a series
        appointment.modifiedOccurrences?.forEach { info ->
            runWithService {
                // Each modified occurrence is bound by its item id and processed with this
                // appointment as its master, which links it to this event.
                processAppointment(Appointment.bind(this, info.itemId), calendar, appointment)
            }
        }
        // Deleted occurrences of a series
        appointment.deletedOccurrences?.forEach { info ->
            if (!event.recurrence.endsWith("\r\n")) {
                // Exception dates are appended as CRLF-ended lines; a newline is added first when
                // the rule does not already end with CRLF.
                event.recurrence = event.recurrence + "\r\n"
            }
            // The original start of the deleted occurrence is written in the data manager's zone
            // and tagged with its id.
            event.recurrence = event.recurrence + "EXDATE;TZID=" + calendarData.timeZone.id + ':' +
                    ICSTextUtils.formatDateTime(info.originalStart, calendarData.timeZone.id) + "\r\n"
            // Saved after each exception date, so the row holds every date added so far.
            Database.getInstance().save(event)
            // A local exception event stored for that occurrence, found by master key and original
            // start, is deleted.
            val exceptionEvent = Database.getInstance().selectFirst(Event::class.java, "fkOrigEvent=? AND origStartTime=?",
                    listOf(event.pk.toString(), DateFormats.toDatabase(info.originalStart)))
            if (exceptionEvent != null) {
                calendarData.deleteSingleEvent(exceptionEvent, true, true)
            }
        }

        // Attachment rows of an existing event are replaced by the server's list; a new event has
        // none to clear.
        if (!unsavedNew) {
            event.clearAttachmentsFromDB()
        }
        loadAttachments(appointment, event)
        // The recurrence is parsed again from the rule that now includes the exception dates; a
        // parse failure is only printed and the event is still saved.
        if (event.isRecurring) {
            event.set_parsedRecurrence(null)
            try {
                calendarData.parseRecurrence(event)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        // The event flags are updated from the rows just written, then the event is saved a final
        // time and reported to the progress listener.
        updateEventFlags(event, programSettings.context, calendarData)
        Database.getInstance().save(event)
        UiUtils.logMessage("Received event of ${calendar.name}: ${event.title}")
        syncProgressView?.syncProgress(event)
    }

    /**
     * Stores the file attachments of the appointment as attachments of the event.
     */
    private fun loadAttachments(appointment: Appointment, event: Event) {
        // Only file attachments become rows; each stores the server file id and an exchange URL
        // with the account key, which is what downloadAttachment needs to fetch its content.
        appointment.attachments?.forEach { attachment ->
            if (attachment is FileAttachment) {
                val eventAttachment = Attachment()
                eventAttachment.fkEvent = event.pk
                eventAttachment.fileId = attachment.id
                eventAttachment.fileUrl = "exchange://?account=" + account.getPk()
                eventAttachment.title = attachment.name
                eventAttachment.mimeType = attachment.contentType
                event.addAttachment(eventAttachment)
                Database.getInstance().save(eventAttachment)
            }
        }
    }

    /**
     * Reading the response type can throw when the property was not loaded; that and a null value
     * both give Unknown.
     */
    private fun getMyResponseType(appointment: Appointment): MeetingResponseType {
        return try {
            appointment.myResponseType ?: MeetingResponseType.Unknown
        } catch (e: ServiceObjectPropertyException) {
            e.printStackTrace()
            UiUtils.printIfPresent(e)
            MeetingResponseType.Unknown
        }
    }

    /**
     * Moves a date with a time of day to the start of the nearest day.
     */
    private fun toDayStart(date: Date): Date {
        // Uses the data manager's shared Calendar instance, so its zone decides the day and the
        // instance's time is changed by this call.
        val cal = calendarData.calendar
        cal.time = date
        // Only dates with some time of day are changed; an exact midnight is returned as it is.
        if (cal[java.util.Calendar.HOUR_OF_DAY] != 0 || cal[java.util.Calendar.MINUTE] != 0 || cal[java.util.Calendar.SECOND] != 0 || cal[java.util.Calendar.MILLISECOND] != 0) {
            // Before noon rounds down to midnight of the same day, for example 01:00 on the 5th
            // gives 00:00 on the 5th.
            if (cal[java.util.Calendar.HOUR_OF_DAY] < 12) {
                cal[java.util.Calendar.HOUR_OF_DAY] = 0
            } else {
                // Noon or later rounds up to the next midnight, for example 23:00 on the 4th gives
                // 00:00 on the 5th.
                cal[java.util.Calendar.HOUR_OF_DAY] = 0
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
            cal[java.util.Calendar.MINUTE] = 0
            cal[java.util.Calendar.SECOND] = 0
            cal[java.util.Calendar.MILLISECOND] = 0
        }
        return cal.time
    }

    /**
     * Finds the time zone id for a time zone name, also in the time zones of the server.
     */
    private fun toTimeZoneId(name: String?): String? {
        // The companion map is checked first; the server time zones are fetched only when the name
        // has no entry there, and a name found nowhere gives null.
        val id = settings[name]
        if (id == null) {
            return serverTimeZones.firstOrNull { it.name == name }?.id
        }
        return id
    }

    /**
     * Binds the appointment body and load it with the correct body type (html or text)
     * @param appointment
     */
    fun bindAppointmentBody(appointment: Appointment) {
        // First-class properties plus the body are loaded in one call; the mexignhtml setting asks
        // for plain text instead of HTML.
        val ps = PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body)
        ps.requestedBodyType = if (AppSettings.getBool("mexignhtml", false)) BodyType.Text else BodyType.HTML
        appointment.load(ps)

    }

    /**
     * Builds and saves one attendee row for the event with the attendee's Exchange response as
     * status.
     */
    private fun createAttendee(event: Event, attendee: ExchangeAttendee, required: Boolean): Attendee {
        val newAttendee = Attendee()
        newAttendee.fkEvent = event.pk
        newAttendee.value = attendee.name
        newAttendee.email = attendee.address
        newAttendee.relation = Attendee.RelationType.ATTENDEE
        if (required) {
            newAttendee.relationSubType = Attendee.RelationSubType.REQUIRED
        } else {
            newAttendee.relationSubType = Attendee.RelationSubType.OPTIONAL
        }
        newAttendee.setStatus(Attendee.StatusType.fromExchange(attendee.responseType))
        Database.getInstance().save(newAttendee)
        return newAttendee
    }

    /**
     * Builds the list of calendars found on the server and reconciles it with the account's stored
     * calendars.
     */
    @Synchronized
    private fun syncCalendars(): List<Calendar> {
        val ret = ArrayList<Calendar>()
        UiUtils.logMessage("SyncCalendars ${account.name}")

        var folderResults: FindFoldersResults
        try {
            // The Calendar folder is searched with an unlimited view, which returns its child
            // folders.
            folderResults = exchangeService.findFolders(WellKnownFolderName.Calendar, FolderView(Int.MAX_VALUE))
        } catch (e: ServiceRequestException) {
            // A 401 on an OAuth account with a stored expiry clears the expiry, saves the account
            // and retries once; any other error, or a second failure, propagates.
            if (e.cause?.cause is HttpErrorException && (e.cause?.cause as HttpErrorException).httpErrorCode == 401 && account.oauth2expireson != null) {
                // Invalidate OAuth and try again
                account.oauth2expireson = null
                Database.getInstance().save(account)
                folderResults = exchangeService.findFolders(WellKnownFolderName.Calendar, FolderView(Int.MAX_VALUE))
            }
            else {
                throw e
            }
        }
        UiUtils.logMessage("Syncing ${account.name} found ${folderResults.folders.size} calendars.")

        val foundCalendars = ArrayList<Calendar>()

        // Default calendar
        val folder = Folder.bind(exchangeService, WellKnownFolderName.Calendar)
        // The account's main Calendar folder is stored under a fixed folder id and named after the
        // server folder's display name.
        val defaultCalendar: Calendar? = Calendar()
        defaultCalendar?.idurl = FolderType.PRILELIA_EXCHANGE_CALENDAR.folderId
        defaultCalendar?.calendarType = Calendar.CalendarType.EXCHANGEEWS
        defaultCalendar?.name = folder.displayName
        defaultCalendar?.accesslevel = Calendar.Accesslevel.OWNER
        foundCalendars.add(defaultCalendar!!)

        // Each child folder is stored by its unique id, named by its display name or else its
        // folder class, and is writable only when the Modify right is granted.
        for (foundCalendar in folderResults.folders) {
            val calendarItem: Calendar = Calendar()
            calendarItem.idurl = foundCalendar.id.uniqueId
            calendarItem.name = StringUtils.defaultIfBlank(foundCalendar.displayName, foundCalendar.folderClass)
            calendarItem.accesslevel = if (foundCalendar.effectiveRights.contains(EffectiveRights.Modify)) Calendar.Accesslevel.OWNER else Calendar.Accesslevel.READ
            foundCalendars.add(calendarItem)
        }

        // Shared calendars of other mailboxes
        val notFoundMailboxes = ArrayList<String>()
        // Shared calendars come from a comma-separated list of mailbox addresses on the account;
        // blank entries are dropped.
        val sharedCalendars = account.exchangeSharedCalendars?.split(",")?.filter { it.isNotBlank() }?.toMutableList()
        if (sharedCalendars != null) {
            for (mailbox in sharedCalendars) {
                try {
                    if (!StringUtils.isBlank(mailbox.trim())) {
                        // Binds the Calendar folder of another mailbox; the calendar is named
                        // after the mailbox address as written in the account.
                        val folderId = FolderId(WellKnownFolderName.Calendar, Mailbox.getMailboxFromString(mailbox.trim()))
                        val sharedFolder = Folder.bind(exchangeService, folderId)
                        val sharedCalendar = Calendar()
                        sharedCalendar.idurl = sharedFolder.id.uniqueId
                        sharedCalendar.name = mailbox
                        sharedCalendar.accesslevel = if (sharedFolder.effectiveRights.contains(EffectiveRights.Modify)) Calendar.Accesslevel.OWNER else Calendar.Accesslevel.READ
                        foundCalendars.add(sharedCalendar)
                    }
                } catch (e: ServiceResponseException) {
                    // A missing mailbox is reported to the listener and collected for removal;
                    // other server errors are only printed and the next mailbox is tried.
                    if (e.errorCode == ServiceError.ErrorNonExistentMailbox) {
                        notFoundMailboxes.add(mailbox)
                        syncProgressView?.syncProgressMsg("Exchange account $mailbox not found.")
                        continue
                    }
                    e.printStackTrace()
                }
            }
            if (notFoundMailboxes.size > 0) {
                // Forget the mailboxes that don't exist
                sharedCalendars.removeAll(notFoundMailboxes)
                // The account keeps only the mailboxes that were found, written back as a
                // comma-separated list and saved.
                account.exchangeSharedCalendars = sharedCalendars.joinToString(",")
                Database.getInstance().save(account)
            }
        }

        val existingCalendars = calendarData.getCalendarsOfAccount(account)
        val calendarCount = intArrayOf(existingCalendars.size)
        // ListSyncer reconciles found and stored calendars through CalendarSyncCallback, which
        // gets the count of stored calendars and the result list to fill.
        ListSyncer.syncLists(foundCalendars, existingCalendars, CalendarSyncCallback(calendarCount, this, ret))
        return ret
    }

    fun downloadAttachment(attachment: Attachment, identifier: String, attachmentDownloadProgressListener: ResultCallback): File? {
        // The appointment is bound by the event identifier and fully loaded so its attachment list
        // is available.
        val appointment = Appointment.bind(exchangeService, ItemId.getItemIdFromString(identifier))
        appointment.load()
        // The attachment is matched by its stored server file id; a match that is not a file
        // attachment is treated as not found.
        val fileAttachment = appointment.attachments.filter { it.id == attachment.fileId }.firstOrNull() as? FileAttachment
        if (fileAttachment != null) {
            // The size is reported to the callback before the download starts.
            attachmentDownloadProgressListener.onResult(fileAttachment.size)
            // The temporary file's suffix comes from the content type, or dat when the type has no
            // known suffix.
            val file = File.createTempFile("attachment", "." + (MimeTypes.getSuffixForMimeType(fileAttachment.contentType) ?: "dat"))
            fileAttachment.load(file.absolutePath)
            return file
        }
        // Null when the appointment has no file attachment with that id.
        return null
    }

    fun searchEvents(text: String): FindItemsResults<Item>? {
        // Searches only the account's main Calendar folder for subjects containing the text,
        // returning at most 250 items.
        return exchangeService.findItems(WellKnownFolderName.Calendar, SearchFilter.ContainsSubstring(ItemSchema.Subject, text), ItemView(250))
    }

    /**
     * Removes the local event with this identifier from the calendar; no server call is made, and
     * an unknown identifier does nothing.
     */
    fun deleteEvent(identifier: String, calendar: Calendar) {
        val event = CalendarDataManager.findEventByIdentifier(calendar, identifier)
        if (event != null) {
            calendarData.deleteSingleEvent(event, true, true)
        }
    }

    companion object {
        /**
         * Maps time zone names to ids and is checked by toTimeZoneId before the server's time
         * zones; it is shared by every instance.
         */
        val settings by lazy {
            HashMap<String, String>()
        }

        val exchangeCategories = ObservableDbList(ExchangeCategory::class.java)

        /**
         * All-day events are the ones stored without start and end time zones.
         */
        fun ignoresTimeZones(event: Event): Boolean = event.isAllday
    }
}
