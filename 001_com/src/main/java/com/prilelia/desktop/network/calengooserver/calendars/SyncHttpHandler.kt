/*
 * Serves a sync endpoint scoped to one account, choosing its work from the HTTP method and the
 * "action" query parameter. A GET for "calendars" or "events" returns JSON for the account's
 * calendars, or for the events of the calendar named by "calendarId". A POST for "events" applies
 * one JSON event to that calendar. Before replying, it gives calendars and events that lack one a
 * generated id and saves it, so later requests see the same ids. Recurrence exceptions also get
 * their original event's identifier.
 */
package com.prilelia.desktop.network.calengooserver.calendars

import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.calengooserver.HttpRequestHandler
import com.prilelia.desktop.network.calengooserver.calendars.json.CalendarsSyncResult
import com.prilelia.desktop.network.calengooserver.calendars.json.EventsSyncResult
import com.prilelia.desktop.network.calengooserver.calendars.json.LocalSyncCalendar
import com.prilelia.desktop.network.calengooserver.calendars.json.LocalSyncEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.Headers
import org.apache.commons.lang.StringUtils
import java.io.InputStream
import java.net.URI
import java.nio.charset.Charset

class SyncHttpHandler: HttpRequestHandler {
    private val programSettings: LayoutContext
    private val account: Account

    /**
     * Every calendar lookup below passes this account, so a request can only reach this account's
     * calendars.
     */
    constructor(programSettings: LayoutContext, account: Account) {
        this.programSettings= programSettings
        this.account = account
    }

    /**
     * Returns the response body. An unknown GET action gets a plain-text hint, and a POST or other
     * method without a matching action gets an empty string.
     */
    override fun handle(requestMethod: String, requestUri: URI, requestHeaders: Headers, requestBody: InputStream): String {
        try {
            if ("GET" == requestMethod) {
                val parameters = ContactTextUtils.decodeUrlQuery(requestUri.query)
                val action = parameters["action"]

                if ("calendars" == action) {

                    val allCalendars = programSettings.database.getCalendarsOfAccount(account)
                    for (c in allCalendars) {
                        // A blank idurl is replaced with "ID", a random double and the current
                        // millis. It is saved before serializing so the client receives an id it
                        // can send back as "calendarId".
                        if (StringUtils.isBlank(c.idurl)) {
                            c.idurl = "ID"+Math.random()+System.currentTimeMillis()
                            programSettings.database.updateCalendar(c)
                        }
                    }

                    val mapper = ObjectMapper()
                    val eventsResponse = CalendarsSyncResult(allCalendars.map { c -> LocalSyncCalendar(c) }.toMutableList())
                    return mapper.writeValueAsString(eventsResponse)
                } else if ("events" == action) {
                    // The calendar is matched by its idurl, the value the calendars action
                    // exposed, not by primary key.
                    val calendar = programSettings.database.findCalendarByIdUrl(parameters["calendarId"], listOf(account))

                    val allEvents = Database.getInstance().selectWhere(Event::class.java, "fkCalendar=?", listOf(calendar.pk))
                    for (e in allEvents) {
                        if (StringUtils.isBlank(e.identifier)) {
                            // The new identifier is set before the inner loop, so the exceptions
                            // below copy the new value, not the old blank.
                            e.identifier = "ID" + Math.random() + System.currentTimeMillis()
                            if (e.isRecurring) {
                                for (exceptionEvent in allEvents) {
                                    // Exceptions point at their original by primary key
                                    // (fkOrigEvent). This mirrors that link as the string
                                    // identifier that the client understands.
                                    if (exceptionEvent.fkOrigEvent == e.pk) {
                                        exceptionEvent.fkOrigEventID = e.identifier
                                        Database.getInstance().save(exceptionEvent)
                                    }
                                }
                            }
                            Database.getInstance().save(e)
                        }
                        // A zero fkOrigEvent means the event is not an exception. This catches
                        // exceptions whose original already had an identifier and so was skipped
                        // by the recurring branch above.
                        if (e.fkOrigEvent != 0 && e.fkOrigEventID == null) {
                            val origEvent = Database.getInstance().findByPk(e.fkOrigEvent, Event::class.java) as Event
                            if (origEvent.identifier == null) {
                                origEvent.identifier = "ID" + Math.random() + System.currentTimeMillis()
                                Database.getInstance().save(origEvent)
                            }
                            e.fkOrigEventID = origEvent.identifier
                            Database.getInstance().save(e)
                        }
                    }

                    val mapper = ObjectMapper()
                    // Null fields are left out of the event JSON rather than written as null.
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    val eventsResponse = EventsSyncResult(allEvents.map { e -> LocalSyncEvent(e, null, this@SyncHttpHandler.programSettings.database) })
                    return mapper.writeValueAsString(eventsResponse)
                } else {
                    return "You can connect the Android version of PrileLia to this server to sync calendars and events."
                }
            } else if ("POST" == requestMethod) {
                val mapper = ObjectMapper()
                // Fields the event JSON carries that LocalSyncEvent does not map are ignored
                // instead of failing the request.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                val parameters = ContactTextUtils.decodeUrlQuery(requestUri.query)
                val action = parameters["action"]
                if ("events" == action) {
                    val calendar = programSettings.database.findCalendarByIdUrl(parameters["calendarId"], listOf(account))
                    // The whole body is read and decoded as UTF-8 into a single event.
                    val o = mapper.readValue(requestBody.readBytes().toString(charset = Charset.forName("utf-8")), LocalSyncEvent::class.java)

                    // An existing event is found by this calendar's key together with the
                    // client-supplied identifier.
                    var event = Database.getInstance().selectFirst(Event::class.java, "fkCalendar=? AND identifier=?", listOf(calendar.pk.toString(), o.identifier))
                    if (event != null) {
                        if (o.deleted) {
                            // A deleted flag removes the event along with its related rows instead
                            // of updating it.
                            CalendarDataManager.deleteEventRelatedRows(event)
                        } else {
                            o.copyIntoEvent(event)
                            Database.getInstance().save(event)
                            // Reminders are copied only after the event has been saved.
                            o.copyReminderIntoEvent(event)
                        }
                    } else {
                        event = Event()
                        event.fkCalendar = calendar.pk
                        o.copyIntoEvent(event)
                        Database.getInstance().save(event)
                        o.copyReminderIntoEvent(event)
                    }
                    // Cached data is cleared and day listeners are notified, so views show the
                    // change.
                    this@SyncHttpHandler.programSettings.database.clearCache()
                    this@SyncHttpHandler.programSettings.database.notifyDaysChanged()
                }
            }
            return ""
        } catch (e: Exception) {
            // The stack trace is printed and the exception rethrown, so the caller still sees the
            // failure.
            e.printStackTrace()
            throw e
        }
    }
}
