/*
 * Produces a new, empty ContactEvent on each invocation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent

internal object ContactEventFactory : () -> ContactEvent {
    override fun invoke(): ContactEvent = ContactEvent()
}
