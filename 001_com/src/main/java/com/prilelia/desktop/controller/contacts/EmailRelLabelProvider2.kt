/*
 * Turns an e-mail rel value into a display label, looking it up through the controller's program
 * settings resource bundle on each call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

internal class EmailRelLabelProvider2(private val controller: ContactEditCardDAVController) :
    (String) -> String
{
    override fun invoke(rel: String): String {
        return ContactEmail.getRelLabel(controller.programSettings.resourceBundle, rel)
    }

}
