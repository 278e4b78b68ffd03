/*
 * Makes the newly selected group the controller's only group by clearing the list before adding
 * it. Nothing happens when groups is null.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactGroup

internal class GroupSelectionListener2(private val controller: ContactEditExchangeController) :
    (Any?, Any?, ContactGroup) -> Unit
{
    override fun invoke(observable: Any?, oldValue: Any?, newValue: ContactGroup) {
        controller.groups?.clear()
        controller.groups?.add(newValue)
    }
}
