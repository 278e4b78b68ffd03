/*
 * Wraps one Exchange occurrence as a function of ExchangeService. When invoked, it binds that
 * occurrence by its own item id, loads its body through the manager, then passes it to the
 * manager's processing along with the calendar and the appointment given at construction.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.Calendar
import kotlin.Unit
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo

private class AppointmentRebindAction(
        private val occurrenceInfo: OccurrenceInfo,
        private val manager: ExchangeCalendarSyncManager,
        private val calendar: Calendar, private val appointment: Appointment) : (ExchangeService) -> Unit {
    override fun invoke(exchangeService: ExchangeService) {
        // Re-bind the occurrence as its own appointment before syncing it
        val appointment = Appointment.bind(exchangeService, ItemId.getItemIdFromString(occurrenceInfo.itemId.uniqueId))

        manager.bindAppointmentBody(appointment)
        // The local appointment shadows the field, so this.appointment is needed here to pass the
        // constructed appointment rather than the rebound occurrence.
        manager.processAppointment(appointment, calendar, this.appointment)

    }
}
