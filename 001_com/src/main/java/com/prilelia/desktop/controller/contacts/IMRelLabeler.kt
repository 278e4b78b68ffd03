/*
 * Turns a relation key into display text, resolved through ContactIM.getRelLabel with the
 * controller's resource bundle.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactIM

internal class IMRelLabeler(private val controller: ContactEditController) : (String) -> String {
    override fun invoke(rel: String): String {
        return ContactIM.getRelLabel(controller.programSettings.resourceBundle, rel)
    }
}
