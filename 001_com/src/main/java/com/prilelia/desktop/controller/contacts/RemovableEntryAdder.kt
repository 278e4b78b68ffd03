/*
 * Adds a new entry to a list-backed section. The action supplies the entry, or null to add
 * nothing; a non-null entry is appended to the list and its row is inserted at index 0 of the
 * section.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import javafx.scene.Node
import javafx.scene.layout.Pane

internal class RemovableEntryAdder<T>(private val action: () -> T?, private val list: MutableList<T>, private val section: OptionPanelBuilder, private val rowFactory: (T) -> Pane) : () -> Unit {

    private fun removeEntry(list: MutableList<T>, newEntry: T, pane: Pane) {
        list.remove(newEntry)
    }

    override fun invoke() {
        val newEntry = action()
        if (newEntry != null) {
            list.add(newEntry)
            // The row is wrapped in a RemoveableRow whose remove callback takes the entry back out
            // of the list.
            val pane = RemoveableRow(
                15,
                rowFactory(newEntry),
                RemoveableRow.Position.LEFT
            ) { pane: Pane -> removeEntry(list, newEntry, pane) }
            section.addNodeAt(pane, null, 0)
        }
    }
}
