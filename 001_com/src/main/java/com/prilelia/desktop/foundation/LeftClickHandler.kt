/*
 * Copyable-node handler that passes each primary click to a LeftClickListener after the base
 * handling. Secondary clicks still open the copy menu.
 */
package com.prilelia.desktop.foundation

import java.util.ResourceBundle
import javafx.scene.Node
import javafx.scene.input.MouseEvent

class LeftClickHandler(s: MouseButtonHandler?,
    node: Node,
    text: String?,
    resourceBundle: ResourceBundle,
    private val leftClick: LeftClickListener): CopyableNodeHandler(null, node, text, resourceBundle) {

    override fun onPrimaryClick(event: MouseEvent) {
        super.onPrimaryClick(event)
        leftClick.leftClick(event)
    }
}
