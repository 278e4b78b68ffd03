/*
 * Callback that copies the checkbox state into the bound ContactIM's primary flag.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM

internal class IMPrimarySetter(private val im: ContactIM) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        im.prim = value
    }
}
