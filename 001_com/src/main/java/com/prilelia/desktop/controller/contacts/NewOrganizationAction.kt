/*
 * Action that ignores the screen position and hands a newly constructed, empty organization to the
 * supplied callback.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization

internal object NewOrganizationAction : (ScreenPosition, (ContactOrganization) -> Unit) -> Unit {
    override fun invoke(buttonContext: ScreenPosition, function: (ContactOrganization) -> Unit) {
        function(ContactOrganization())
    }
}
