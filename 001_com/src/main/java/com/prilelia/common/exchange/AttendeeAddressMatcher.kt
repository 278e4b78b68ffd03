/*
 * Predicate that accepts an Exchange attendee whose address string exactly equals the address of
 * the EmailAddress given at construction.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.property.complex.Attendee
import microsoft.exchange.webservices.data.property.complex.EmailAddress

internal class AttendeeAddressMatcher(private val address: EmailAddress): (Attendee) -> Boolean {
    override fun invoke(attendee: Attendee): Boolean = attendee.address == address.getAddress()
}
