/*
 * Callable that stores a nullable rel value on the bound website, with no validation here.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite

internal class WebsiteRelSetter(
    private val website: ContactWebsite
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        website.rel = value
    }
}
