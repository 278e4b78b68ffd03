/*
 * Mirrors a list sync of database attendees onto a Graph event's attendee list, pairing entries by
 * e-mail without regard to case. Added attendees get a fresh email-address object before fields
 * are copied. Updates overwrite the address, name and type, and unmatched Graph attendees are
 * removed.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.GraphAttendee
import com.prilelia.common.exchange.json.GraphEmailAddress
import com.prilelia.common.exchange.json.GraphEvent
import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Attendee
import org.apache.commons.lang.StringUtils

class GraphAttendeeSync(private val appointment: GraphEvent) : ListSyncCallback<Attendee, GraphAttendee>  {
    override fun matches(received: Attendee, inDb: GraphAttendee): Boolean {
        // A Graph attendee with no emailAddress compares as null, which matches a database
        // attendee whose email is null.
        return StringUtils.equalsIgnoreCase(received.email, inDb.emailAddress?.address)
    }

    override fun onAdded(received: Attendee) {
        val graphAttendee = GraphAttendee().apply {
            emailAddress = GraphEmailAddress()
        }
        copyToGraph(received, graphAttendee)

        // If the event's attendees list is null, the new attendee is silently not added.
        appointment.attendees?.add(graphAttendee)
    }

    override fun onUpdated(received: Attendee, inDb: GraphAttendee) {
        copyToGraph(received, inDb)
    }

    override fun onRemoved(inDb: GraphAttendee) {
        appointment.attendees?.remove(inDb)
    }

    private fun copyToGraph(received: Attendee, inDb: GraphAttendee) {
        // Requires emailAddress to be non-null: onAdded ensures it, and existing Graph attendees
        // must already carry one.
        inDb.emailAddress!!.address = received.email
        inDb.emailAddress!!.name = received.value

        when (received.relationSubType) {
            Attendee.RelationSubType.REQUIRED -> inDb.type = "required"
            Attendee.RelationSubType.OPTIONAL -> inDb.type = "optional"
            Attendee.RelationSubType.RESOURCE -> inDb.type = "resource"
            else -> inDb.type = "optional"
        }
    }
}
