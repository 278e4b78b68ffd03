/*
 * Adds the group picked in the option dialog to the contact being edited, unless a group with the
 * same pk is already assigned. The groups section is rebuilt only when a group was actually added.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.model.db.ContactGroup

class GroupSelectionListener internal constructor(private val groups: List<ContactGroup>, private val editController: ContactEditController) : OptionSelectionListener {
    override fun optionSelected(index: Int) {
        val group = groups[index]
        val g = editController.groups!!.find { it.pk == group.pk }
        if (g == null) {
            editController.groups!!.add(group)
            editController.recreateGroupsSection()
        }
    }
}
