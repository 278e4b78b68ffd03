/*
 * Collects style rules for one weakly held node and joins their CSS with semicolons into that
 * node's inline style.
 */
package com.prilelia.desktop.foundation

import javafx.scene.Node
import java.lang.ref.WeakReference

class StyleBuilder(node: Node) {
    private val nodeRef = WeakReference(node)
    private val styles = arrayListOf<StyleRule>()
    fun addStyle(element: StyleRule):StyleBuilder = apply {
        element.owner = this
        styles.add(element)
    }
    fun applyStyles(): StyleBuilder = apply {
        // Once the node has been collected, the rules drop their color listeners.
        if(nodeRef.get() == null)
            styles.forEach { it.detach() }
        nodeRef.get()?.style = styles.joinToString(separator = ";") { it.toCss() }
    }
}
