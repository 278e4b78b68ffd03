/*
 * Callback that stores the chosen relation key, null included, on the bound ContactIM.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM

internal class IMRelSetter(private val im: ContactIM) : (String?) -> Unit {
    override fun invoke(value: String?) {
        im.rel = value
    }
}
