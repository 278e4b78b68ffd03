/*
 * Keeps the calendars and events of a Google account in step with the Google Calendar API v3.
 * syncAccount drives the flow: it matches the server's calendar list against the local Calendar
 * rows, uploads locally changed events, and then calls syncCalendar for each calendar set to
 * download, which pages through events using the stored sync token. Every HTTP call goes through
 * request(), which refreshes the OAuth2 access token before it expires or once after a 401. Below
 * it, send() turns a non-success answer into HttpStatusException. Registered SyncListeners get
 * progress callbacks, and toEntry with recurrenceDate builds the JSON body that uploads send.
 */
package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.formatting.DayEntry
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.oauth2.EventListEntry
import com.prilelia.desktop.model.oauth2.EventListReminder
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize

/**
 * Syncs the calendars and events of Google accounts with the Google Calendar API v3.
 */
class GoogleCalendarSync(private val calendarData: CalendarDataManager, translations: ConvertTranslations, bundle: ResourceBundle) {

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener can be added or removed while a
     * sync is notifying the others without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<SyncListener>()

    /**
     * One mapper serves all JSON. Unknown fields in Google's answers are ignored, and null fields
     * are left out of request bodies, so a PATCH carries only the fields toEntry set.
     */
    private val mapper = ObjectMapper().also {
        it.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        it.serializationConfig.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
    }

    /**
     * One page of an events list answer. syncCalendar keeps fetching while nextPageToken is set
     * and stores nextSyncToken whenever a page carries one.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class EventsPage {
        @JvmField var items: List<EventListEntry>? = null
        @JvmField var nextPageToken: String? = null
        @JvmField var nextSyncToken: String? = null
    }

    fun addSyncListener(listener: SyncListener) {
        listeners.add(listener)
    }

    fun removeSyncListener(listener: SyncListener) {
        listeners.remove(listener)
    }

    fun notifySyncStarted(syncType: SyncType) {
        listeners.forEach { it.syncStarted(null, syncType) }
    }

    /**
     * Reports a successful finish, with the given days, to every registered listener. stopSync
     * below reports an unsuccessful finish with no days.
     */
    fun notifySyncFinished(vararg days: DayEntry) {
        listeners.forEach { it.syncFinished(true, null, true, null, false, null, *days) }
    }

    fun stopSync() {
        listeners.forEach { it.syncFinished(false, null, false, null, false, null) }
    }

    /**
     * Syncs the calendar list of the account, uploads the changed events and downloads the events of each calendar.
     */
    @Throws(IOException::class)
    fun syncAccount(account: Account, listener: SyncListener?, syncType: SyncType) {
        // Progress goes first to the caller's listener, when one is given, and then to the
        // registered ones.
        val progress = listOfNotNull(listener) + listeners
        // colorRgbFormat=true makes Google return backgroundColor as #rrggbb, the only form
        // applyColor accepts.
        val calendarList = request(account, "GET", API + "users/me/calendarList?colorRgbFormat=true", null)
        val serverCalendars = mapper.readTree(calendarList).path("items")
        val localCalendars = ArrayList(calendarData.getCalendarsOfAccount(account))
        progress.forEach { it.downloadingCalendarList(localCalendars, account) }

        // seen collects every server id, so the loop after this one can delete the local calendars
        // that Google no longer lists.
        val seen = HashSet<String>()
        for (item in serverCalendars) {
            val id = item.path("id").textValue
            seen.add(id)
            // Matching is by idurl against the calendars loaded before the loop. A new calendar
            // defaults to DOWNLOAD_VISIBLE, so it is downloaded further down.
            var calendar = localCalendars.firstOrNull { it.idurl == id }
            val isNew = calendar == null
            if (calendar == null) {
                calendar = Calendar()
                calendar.idurl = id
                calendar.fkAccount = account.pk
                calendar.calendarType = Calendar.CalendarType.GOOGLE
                calendar.downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
            }
            // summaryOverride wins over summary. The time zone is overwritten only when the server
            // sends one, so an existing local zone otherwise survives.
            calendar.name = item.path("summaryOverride").textValue ?: item.path("summary").textValue
            calendar.accesslevel = Calendar.Accesslevel.fromString(item.path("accessRole").textValue)
            applyColor(calendar, item.path("backgroundColor").textValue)
            if (item.path("timeZone").textValue != null) {
                calendar.timezone = item.path("timeZone").textValue
            }
            if (isNew) {
                calendarData.addCalendar(calendar)
                progress.forEach { it.calendarAdded(calendar) }
            } else {
                calendarData.updateCalendar(calendar)
            }
            val reminders = item.path("defaultReminders")
            // The default reminders are read as a list of Overrides when the field is an array,
            // and set to null otherwise.
            calendar.set_googleDefaultReminders(if (reminders.isArray)
                mapper.readValue<List<EventListReminder.Overrides>>(reminders, mapper.typeFactory.constructCollectionType(ArrayList::class.java, EventListReminder.Overrides::class.java))
            else null)
        }
        // Only calendars with an idurl can be removed here, so local calendars that were never
        // linked to Google are kept.
        for (calendar in localCalendars) {
            if (calendar.idurl != null && !seen.contains(calendar.idurl)) {
                calendarData.deleteCalendar(calendar)
                progress.forEach { it.calendarRemoved(calendar) }
            }
        }

        // Uploading before downloading clears needsUpload on the edited events; syncCalendar skips
        // events still flagged. The list of uploaded events is discarded here.
        uploadChangedEvents(account, ArrayList())

        // The calendars are read again, so the ones added above are included and the deleted ones
        // are not. A null downloadconfig counts as download.
        for (calendar in calendarData.getCalendarsOfAccount(account)) {
            if (calendar.downloadconfig == null || calendar.downloadconfig.isDownload) {
                syncCalendar(account, calendar, listener, emptySet(), syncType)
            }
        }
    }

    /**
     * Downloads the changes of one calendar (all events the first time, then what changed since the last sync token).
     *
     * @param skipIdentifiers events not to overwrite (e.g. just uploaded)
     */
    @Throws(IOException::class)
    fun syncCalendar(account: Account, calendar: Calendar, listener: SyncListener?, skipIdentifiers: Set<String>, syncType: SyncType) {
        (listOfNotNull(listener) + listeners).forEach { it.syncProgress(calendar) }
        // A redownload config ignores the stored token, which forces a full download from the
        // first page.
        var syncToken = if (calendar.downloadconfig != null && calendar.downloadconfig.isRedownload) null else calendar.syncToken
        var pageToken: String? = null
        while (true) {
            // showDeleted=true makes deletions arrive as entries with status cancelled, which the
            // loop below handles.
            var url = API + "calendars/" + encode(calendar.idurl) + "/events?maxResults=2500&showDeleted=true"
            if (syncToken != null) url += "&syncToken=" + encode(syncToken)
            if (pageToken != null) url += "&pageToken=" + encode(pageToken)
            val page = try {
                mapper.readValue(request(account, "GET", url, null), EventsPage::class.java)
            } catch (e: HttpStatusException) {
                // A 410 while using a sync token drops the local events that have no pending
                // upload, then restarts from the first page without a token. A 410 during a full
                // download is rethrown.
                if (e.statusCode == 410 && syncToken != null) {
                    // the sync token has expired: download everything again
                    Database.getInstance().deleteWhere("fkCalendar=" + calendar.pk + " AND needsUpload=FALSE", Event::class.java, null)
                    syncToken = null
                    pageToken = null
                    continue
                }
                throw e
            }
            // Skipped identifiers and events with pending local changes are left untouched, so a
            // local edit wins until it has been uploaded.
            for (entry in page.items.orEmpty()) {
                if (entry.id == null || skipIdentifiers.contains(entry.id)) continue
                val existing = Database.getInstance().selectWhereArgs(Event::class.java, "fkCalendar=? AND identifier=?", calendar.pk, entry.id)
                val event = existing.firstOrNull() ?: Event()
                if (event.isNeedsUpload) continue
                // A cancelled entry deletes the local row if one was stored (pk != 0). A cancelled
                // entry that was never stored is ignored.
                if (entry.status == "cancelled") {
                    if (event.pk != 0) Database.getInstance().deleteWhere("pk=" + event.pk, Event::class.java, null)
                    continue
                }
                event.fkCalendar = calendar.pk
                event.fillWithData(calendar, entry, calendarData)
                // Whatever saveEventWithOptions does to the flag, the event is saved again with
                // needsUpload false, so the downloaded data is not sent back to Google.
                calendarData.saveEventWithOptions(event, false, false)
                event.isNeedsUpload = false
                Database.getInstance().save(event)
            }
            pageToken = page.nextPageToken
            // Only FORCE_REDOWNLOAD_VISIBLE is switched back to DOWNLOAD_VISIBLE once a token
            // arrives, so the next sync is incremental. Other redownload values stay as they are.
            if (page.nextSyncToken != null) {
                calendar.syncToken = page.nextSyncToken
                if (calendar.downloadconfig != null && calendar.downloadconfig.isRedownload && calendar.downloadconfig == Downloadconfig.FORCE_REDOWNLOAD_VISIBLE) {
                    calendar.downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
                }
                Database.getInstance().save(calendar)
            }
            if (pageToken == null) break
        }
    }

    /**
     * Uploads the events of the account's calendars that were changed here (inserts, patches, deletes).
     *
     * @param uploaded receives the uploaded events
     */
    @Throws(IOException::class)
    fun uploadChangedEvents(account: Account, uploaded: MutableList<Event>) {
        // The subquery limits the selection to flagged events in any calendar of this account.
        val events = Database.getInstance().selectWhereArgs(Event::class.java,
                "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk)
        if (events.isEmpty()) return
        listeners.forEach { it.uploadingChanges(account) }
        for (event in events) {
            // An event whose calendar cannot be found is skipped and stays flagged for a later
            // run.
            val calendar = calendarData.getCalendarOf(event) ?: continue
            val base = API + "calendars/" + encode(calendar.idurl) + "/events"
            try {
                if (event.isDeleted) {
                    if (event.identifier != null) {
                        try {
                            request(account, "DELETE", base + "/" + encode(event.identifier), null)
                        } catch (e: HttpStatusException) {
                            // A 404 or 410 means Google no longer has the event, so the local row
                            // is removed anyway.
                            if (e.statusCode != 404 && e.statusCode != 410) throw e
                        }
                    }
                    Database.getInstance().deleteWhere("pk=" + event.pk, Event::class.java, null)
                } else {
                    val body = mapper.writeValueAsString(toEntry(event, calendar))
                    // An event without an identifier has never been uploaded, so POST creates it;
                    // otherwise PATCH changes it. Storing the returned id makes the event's next
                    // change a PATCH.
                    val answer = if (event.identifier == null) request(account, "POST", base, body)
                    else request(account, "PATCH", base + "/" + encode(event.identifier), body)
                    val saved = mapper.readValue(answer, EventListEntry::class.java)
                    event.identifier = saved.id
                    event.isNeedsUpload = false
                    Database.getInstance().save(event)
                }
                uploaded.add(event)
            } catch (e: HttpStatusException) {
                e.printStackTrace()
                listeners.forEach { it.syncProgressMsg(event.title + ": " + e.localizedMessage) }
            }
        }
    }

    /** Removes the calendar from the account's calendar list on Google. */
    @Throws(IOException::class)
    fun unsubscribeCalendar(calendar: Calendar) {
        request(calendarData.getAccountOfCalendar(calendar), "DELETE", API + "users/me/calendarList/" + encode(calendar.idurl), null)
    }

    /** Creates the calendar on Google and stores its id. */
    @Throws(IOException::class)
    fun createCalendar(account: Account, calendar: Calendar) {
        val body = mapper.writeValueAsString(mapOf("summary" to calendar.name, "timeZone" to calendar.timezone))
        // The returned id is stored before the color is set, because updateCalendarColor builds
        // its URL from idurl.
        calendar.idurl = mapper.readTree(request(account, "POST", API + "calendars", body)).path("id").textValue
        Database.getInstance().save(calendar)
        updateCalendarColor(account, calendar)
    }

    /** Sets the calendar's color in the account's calendar list on Google. */
    @Throws(IOException::class)
    fun updateCalendarColor(account: Account, calendar: Calendar) {
        // For example, components 255, 128 and 0 give #ff8000.
        val color = String.format("#%02x%02x%02x", calendar.colorR, calendar.colorG, calendar.colorB)
        val body = mapper.writeValueAsString(mapOf("backgroundColor" to color, "foregroundColor" to "#000000"))
        request(account, "PATCH", API + "users/me/calendarList/" + encode(calendar.idurl) + "?colorRgbFormat=true", body)
    }

    private fun applyColor(calendar: Calendar, color: String?) {
        // Only the #rrggbb form is accepted. For example, #ff8000 parses to 0xff8000, which gives
        // R 255, G 128 and B 0. The original color is always updated; the displayed color only
        // when the user has not chosen a custom one.
        if (color == null || !color.startsWith("#") || color.length != 7) return
        val rgb = Integer.parseInt(color.substring(1), 16)
        calendar.origColorR = rgb shr 16 and 0xff
        calendar.origColorG = rgb shr 8 and 0xff
        calendar.origColorB = rgb and 0xff
        if (!calendar.isCustomColor) {
            calendar.colorR = calendar.origColorR
            calendar.colorG = calendar.origColorG
            calendar.colorB = calendar.origColorB
        }
    }

    /** @return the fields of the event that are written to Google */
    private fun toEntry(event: Event, calendar: Calendar): EventListEntry {
        val entry = EventListEntry()
        entry.summary = event.title ?: ""
        entry.location = event.location
        entry.description = event.comment
        // The zone falls back from the event's start zone to the calendar's zone and then to the
        // manager's zone.
        val zone = event.startTimeZone ?: calendar.timezone ?: calendarData.getTimeZone().id
        entry.start = EventListEntry.EventTime()
        entry.end = EventListEntry.EventTime()
        // The recurrence is split on LF or CRLF, and blank lines are dropped. A null recurrence
        // gives an empty list.
        val recurrenceLines = event.recurrence?.split(Regex("\r?\n"))?.filter { it.isNotBlank() } ?: emptyList()
        var start = event.startTime
        var end = event.endTime
        // When startTime is null, both times are read from the DTSTART and DTEND lines of the
        // recurrence.
        if (start == null) {
            // recurring events keep their times in the recurrence
            start = recurrenceDate(recurrenceLines, "DTSTART")
            end = recurrenceDate(recurrenceLines, "DTEND")
        }
        // All-day events send date strings: the stored allDayStartTime and allDayEndTime when
        // present, otherwise the times formatted in GMT.
        if (event.isAllday) {
            val dayFormat = SimpleDateFormat("yyyy-MM-dd")
            dayFormat.timeZone = TimeZone.getTimeZone("GMT")
            entry.start!!.date = event.allDayStartTime ?: dayFormat.format(start)
            entry.end!!.date = event.allDayEndTime ?: dayFormat.format(end)
        } else {
            // XXX writes the offset in the form +01:00, and Z for UTC.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            format.timeZone = TimeZone.getTimeZone(zone)
            entry.start!!.dateTime = format.format(start)
            entry.start!!.timeZone = zone
            entry.end!!.dateTime = format.format(end)
            entry.end!!.timeZone = zone
        }
        // Only RRULE, EXDATE and RDATE lines go to Google, because start and end already carry
        // DTSTART and DTEND. With no such lines, recurrence stays null and is left out of the
        // body.
        val rules = recurrenceLines.filter { it.startsWith("RRULE") || it.startsWith("EXDATE") || it.startsWith("RDATE") }
        if (rules.isNotEmpty()) {
            entry.recurrence = rules
        }
        return entry
    }

    /** @return the time of a DTSTART/DTEND line of a recurrence string */
    private fun recurrenceDate(lines: List<String>, name: String): Date? {
        // Matches both "DTSTART:value" and "DTSTART;TZID=zone:value". The value is everything
        // after the first colon.
        val line = lines.firstOrNull { it.startsWith("$name:") || it.startsWith("$name;") } ?: return null
        val value = line.substringAfter(':')
        val zone = Regex("TZID=([^;:]+)").find(line)?.groupValues?.get(1)
        // An 8-character value is date-only. A trailing Z means UTC; otherwise the TZID is used,
        // or the manager's zone when there is none.
        val format = SimpleDateFormat(if (value.length == 8) "yyyyMMdd" else "yyyyMMdd'T'HHmmss")
        format.timeZone = TimeZone.getTimeZone(if (value.endsWith("Z")) "GMT" else zone ?: calendarData.getTimeZone().id)
        return format.parse(value.removeSuffix("Z"))
    }

    /**
     * Sends the request with the account's access token (refreshed when it has expired, or once when refused).
     *
     * @return the body of the answer
     */
    @Throws(IOException::class)
    private fun request(account: Account, method: String, url: String, json: String?): String {
        // Refreshes before sending when no expiry is stored or it has passed.
        if (account.oauth2expireson == null || !Date().before(account.oauth2expireson)) {
            refreshToken(account)
        }
        return try {
            send(account, method, url, json)
        } catch (e: HttpStatusException) {
            // Only a 401 is retried, once, after a refresh. A second failure propagates to the
            // caller.
            if (e.statusCode != 401) throw e
            refreshToken(account)
            send(account, method, url, json)
        }
    }

    private fun send(account: Account, method: String, url: String, json: String?): String {
        // A body is attached only when json is given, so GET and DELETE are sent without one.
        val body = json?.let { RequestBody.create(MediaType.parse("application/json; charset=utf-8"), it) }
        val request = Request.Builder().url(url)
                .header("Authorization", "Bearer " + account.getOauth2accesstoken(UiUtils<Any>()))
                .method(method, body)
                .build()
        // use closes the response. The body is read before the status check, so the exception
        // message includes Google's error text.
        OkHttpHelper.getClient().newCall(request).execute().use { response ->
            val text = response.body()?.string() ?: ""
            if (!response.isSuccessful) {
                throw HttpStatusException(response.code().toString() + " " + text, response.code())
            }
            return text
        }
    }

    private fun refreshToken(account: Account) {
        val token = OAuth2Client.refreshAccessToken(true, account.getOauth2refreshtoken(UiUtils<Any>()), account.oauth2keyversion)
        account.setOauth2accesstoken(token.accessToken, UiUtils<Any>())
        // The expiry is set 10 seconds early; for example, expiresIn 3600 gives 3590 seconds from
        // now.
        account.oauth2expireson = Date(Date().time + (token.expiresIn - 10) * 1000L)
        Database.getInstance().save(account)
    }

    /**
     * URLEncoder turns spaces into +, which a URL path would keep as a literal plus. For example,
     * "a@b c" becomes "a%40b%20c".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "utf-8").replace("+", "%20")

    companion object {
        private const val API = "https://www.googleapis.com/calendar/v3/"
    }
}
