package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.layout.Pane

internal class RemovableRowFactory(
    private val rows: ObservableList<Any?>,
    private val container: OptionPanelBuilder,
    private val rowBuilder: (Any?) -> Node,
) : (Any?) -> Unit {
    private fun removeRow(rows: ObservableList<Any?>, any: Any?, pane: Pane?) {
        rows.remove(any)
    }

    override fun invoke(p1: Any?) {
        rows.add(p1)
        val row: Node = RemoveableRow<Any?, Any?>(
            15, rowBuilder.invoke(p1), RemoveableRow.Position.LEFT, { button: Pane? ->
                removeRow(
                    rows, p1,
                    button
                )
            })
        container.addNodeAt(row, null, 0)
    }
}
