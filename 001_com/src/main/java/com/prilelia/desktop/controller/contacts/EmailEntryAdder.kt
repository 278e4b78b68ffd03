/*
 * Ignores the screen position and passes a new, empty ContactEmail straight to the callback,
 * without showing any menu.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

internal object EmailEntryAdder
    : (ScreenPosition, (ContactEmail) -> Unit) -> Unit
{
    override fun invoke(buttonContext: ScreenPosition, function: (ContactEmail) -> Unit) {
        function(ContactEmail())
    }
}
