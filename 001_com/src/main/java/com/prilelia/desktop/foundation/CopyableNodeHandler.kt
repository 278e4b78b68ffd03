/*
 * Context-menu handler whose menu holds a single item, labelled from the resource bundle's "copy"
 * key, which copies the given text to the clipboard through DialogUtils.
 */
package com.prilelia.desktop.foundation

import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.MenuItem

open class CopyableNodeHandler(s: MouseButtonHandler?,
    node: Node,
    private val text: String?,
    private val resourceBundle: ResourceBundle): ContextMenuHandler(s, node, { contextMenu ->
        contextMenu.items.add(MenuItem(resourceBundle.getString("copy")).apply {
            onAction = EventHandler { copyToClipboard(text, it) }
        })
    }) {

    companion object {

        private fun copyToClipboard(text: String?, event: ActionEvent) {
            // A null text still shows the menu item, but choosing it does nothing.
            if (text != null) {
                DialogUtils.copyToClipboard(text)
            }
        }
    }
}
