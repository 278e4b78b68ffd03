/*
 * Adds an item to an observable list and inserts a removable row built for it into a container.
 * The row's remove action takes that item back out of the list.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.Pane

internal class RemovableRowFactory<T>(
    private val rows: ObservableList<T>,
    private val container: OptionPanelBuilder,
    private val rowBuilder: (T) -> Node,
) : (T) -> Unit {
    private fun removeRow(rows: ObservableList<T>, any: T, pane: Node?) {
        rows.remove(any)
    }

    override fun invoke(p1: T) {
        rows.add(p1)
        val row: Node = RemoveableRow<Node>(
            15, rowBuilder.invoke(p1), RemoveableRow.Position.LEFT, { button: Node? ->
                removeRow(
                    rows, p1,
                    button
                )
            })
        // Index 0 puts the newest row first.
        container.addNodeAt(row, null, 0)
    }
}
