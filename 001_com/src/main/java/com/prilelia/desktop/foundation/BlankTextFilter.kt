/*
 * Predicate true only for JavaFX Text nodes with blank text; any other node, or null text, gives
 * false.
 */
package com.prilelia.desktop.foundation

import javafx.scene.Node
import javafx.scene.text.Text

object BlankTextFilter: (Node) -> Boolean {

    override fun invoke(node: Node): Boolean {
        return (node as? Text)?.text?.isBlank() ?: false
    }
}
