package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.Pane

/**
 * Adds an entry to a section of the Exchange contact editor: lets the entry action create it at the
 * screen position (e.g. from a menu of types), then lists it and shows it as a removable row.
 */
internal class SectionEntryAdder<T>(
    private val createNewEntry: (ScreenPosition, (T) -> Unit) -> Unit,
    private val entries: ObservableList<T>,
    private val section: OptionPanelBuilder,
    private val rowFactory: (T) -> Pane
) : (ScreenPosition) -> Unit {
    override fun invoke(position: ScreenPosition) {
        createNewEntry(position) { newEntry ->
            entries.add(newEntry)
            section.addNodeAt(
                RemoveableRow<Pane>(15, rowFactory(newEntry), RemoveableRow.Position.LEFT) { _ ->
                    entries.remove(newEntry)
                }, null, 0
            )
        }
    }
}
