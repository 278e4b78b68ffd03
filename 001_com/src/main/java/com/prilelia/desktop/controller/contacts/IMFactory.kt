/*
 * Supplier that returns a new, empty ContactIM on every call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM

internal object IMFactory : () -> ContactIM {
    override fun invoke(): ContactIM {
        return ContactIM()
    }
}
