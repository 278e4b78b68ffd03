/*
 * Passes each newly selected AccountOptions value on to the CalDAV setup controller held by the
 * first-account fragment controller.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions

internal class AccountOptionsChangeHandler(
    private val firstAccountController: SetupFirstAccountFragmentController
) : Function3<Any?, Any?, Any?, Unit> {

    override fun invoke(p1: Any?, p2: Any?, newValue: Any?) {
        // The first two arguments are ignored; only the new value is used.
        val accountOptions = newValue as AccountOptions
        firstAccountController.setupCalDAVAccountController.setAccountOptions(accountOptions)
    }
}
