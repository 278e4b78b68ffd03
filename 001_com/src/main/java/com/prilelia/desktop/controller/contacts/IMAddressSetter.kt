/*
 * Callback that stores the edited IM address, null included, on the bound ContactIM.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM

internal class IMAddressSetter(private val im: ContactIM) : (String?) -> Unit {
    override fun invoke(value: String?) {
        im.address = value
    }
}
