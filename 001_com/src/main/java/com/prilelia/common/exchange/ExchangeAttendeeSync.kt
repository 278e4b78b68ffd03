/*
 * Applies a list sync of database attendees onto one Exchange appointment, pairing entries by
 * e-mail. New entries are created and appended, matched ones get their name and address copied,
 * and unmatched Exchange entries are removed. The required flag fixes which list a given instance
 * edits: the required attendees or the optional ones.
 */
package com.prilelia.common.exchange

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Attendee
import microsoft.exchange.webservices.data.core.service.item.Appointment
import org.apache.commons.lang.StringUtils

class ExchangeAttendeeSync(private val  appointment: Appointment,
                           private val required: Boolean) : ListSyncCallback<Attendee, microsoft.exchange.webservices.data.property.complex.Attendee>  {
    override fun matches(received: Attendee, inDb: microsoft.exchange.webservices.data.property.complex.Attendee): Boolean {
        // Case-insensitive, and null-safe per StringUtils: two null addresses count as a match.
        return StringUtils.equalsIgnoreCase(received.email, inDb.address)
    }

    override fun onAdded(received: Attendee) {
        val exchangeAttendee = microsoft.exchange.webservices.data.property.complex.Attendee()
        copyToExchange(received, exchangeAttendee)
        // The add and the remove in onRemoved branch on the same flag, so both always touch the
        // same attendee collection.
        if (required) {
            appointment.requiredAttendees.add(exchangeAttendee)
        }
        else {
            appointment.optionalAttendees.add(exchangeAttendee)
        }
    }

    override fun onUpdated(received: Attendee, inDb: microsoft.exchange.webservices.data.property.complex.Attendee) {
        copyToExchange(received, inDb)
    }

    override fun onRemoved(inDb: microsoft.exchange.webservices.data.property.complex.Attendee) {
        if (required) {
            appointment.requiredAttendees.remove(inDb)
        }
        else {
            appointment.optionalAttendees.remove(inDb)
        }
    }

    private fun copyToExchange(received: Attendee, inDb: microsoft.exchange.webservices.data.property.complex.Attendee) {
        // Each property is assigned only when it differs, so an unchanged value such as "Ann" vs
        // "Ann" is not written again. The database value field maps to the Exchange name.
        if (!StringUtils.equals(inDb.name, received.value)) {
            inDb.name = received.value
        }
        if (!StringUtils.equals(inDb.address, received.email)) {
            inDb.address = received.email
        }
    }
}
