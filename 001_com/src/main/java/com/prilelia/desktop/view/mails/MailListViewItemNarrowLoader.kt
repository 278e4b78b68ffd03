/*
 * Works like the wide loader but reads maillistviewitem_narrow.fxml. Every invocation creates a
 * new loader and pane with the context's bundle, so no pane is reused between calls.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.fxml.FXMLLoader
import javafx.scene.layout.Pane

/**
 * Loads the narrow mail list item layout together with its loader
 */
class MailListViewItemNarrowLoader(private val context: LayoutContext) : () -> Pair<FXMLLoader, Pane> {
    override fun invoke(): Pair<FXMLLoader, Pane> {
        val fxmlLoader =
            FXMLLoader(MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem_narrow.fxml"), context.bundle)
        val item = fxmlLoader.load<Pane>()
        return Pair(fxmlLoader, item)
    }
}
