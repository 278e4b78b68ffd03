/*
 * Callable that sets the bound website's primary flag. Only this one website is changed.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite

internal class WebsitePrimSetter(
    private val website: ContactWebsite
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        website.prim = value
    }
}
