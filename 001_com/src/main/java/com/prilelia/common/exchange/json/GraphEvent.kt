/*
 * Mirrors a calendar event as a mutable, open bean in which every property is nullable, so
 * anything absent from the JSON stays null. start and end carry a local time with a zone name,
 * while originalStart and originalStartTimeZone stay raw strings.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

/**
 * An event of a calendar in the Microsoft Graph API.
 */
open class GraphEvent {

    var id: String? = null
    var type: String? = null
    var seriesMasterId: String? = null
    var subject: String? = null
    var body: GraphItemBody? = null
    var location: GraphLocation? = null
    var start: GraphDateTimeTimeZone? = null
    var end: GraphDateTimeTimeZone? = null
    var originalStart: String? = null
    var originalStartTimeZone: String? = null
    /**
     * The annotations on getter and setter fix the JSON name to isAllDay instead of a name derived
     * from the Kotlin accessors.
     */
    @get:JsonProperty("isAllDay")
    @set:JsonProperty("isAllDay")
    var isAllDay: Boolean? = null
    var recurrence: GraphPatternedRecurrence? = null
    var categories: Array<String>? = null
    var showAs: String? = null
    var sensitivity: String? = null
    /**
     * Pinned to the JSON name isReminderOn the same way as isAllDay.
     */
    @get:JsonProperty("isReminderOn")
    @set:JsonProperty("isReminderOn")
    var isReminderOn: Boolean? = null
    var reminderMinutesBeforeStart: Int? = null
    var organizer: GraphRecipient? = null
    var attendees: MutableList<GraphAttendee>? = null
    var responseStatus: GraphResponseStatus? = null
    var responseRequested: Boolean? = null
    var hasAttachments: Boolean? = null
    var attachments: Array<GraphAttachment>? = null
    var createdDateTime: String? = null
    var lastModifiedDateTime: String? = null

}
