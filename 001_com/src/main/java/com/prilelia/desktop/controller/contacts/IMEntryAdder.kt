/*
 * Ignores the screen position and hands a new, empty ContactIM to the callback without showing any
 * menu.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM

internal object IMEntryAdder
    : (ScreenPosition, (ContactIM) -> Unit) -> Unit
{
    override fun invoke(buttonContext: ScreenPosition, function: (ContactIM) -> Unit) {
        function(ContactIM())
    }
}
