/*
 * Mouse handler that, on every secondary click, runs the base handler and then the optional parent
 * handler. It then builds a fresh ContextMenu, lets addMenuItems fill it, and shows it at the
 * click's screen coordinates.
 */
package com.prilelia.desktop.foundation

import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.input.MouseEvent

open class ContextMenuHandler(private val parent: MouseButtonHandler?,
    private val node: Node,
    private val addMenuItems: (ContextMenu) -> Any): MouseButtonHandler() {
        final override fun onSecondaryClick(event: MouseEvent) {
            super.onSecondaryClick(event)

            // Delegate to parent
            parent?.onSecondaryClick(event)

            val contextMenu = ContextMenu()
            addMenuItems(contextMenu)
            contextMenu.show(node, event.screenX, event.screenY)
        }
    }
