/*
 * Builds one compact mail list row by loading its FXML with the layout context's bundle, returning
 * the loader, for its controller, together with the root pane.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.fxml.FXMLLoader
import javafx.scene.layout.Pane

class MailListViewItemLoader2(private val programSettings: LayoutContext) : () -> Pair<FXMLLoader, Pane> {

    override fun invoke(): Pair<FXMLLoader, Pane> {
        val loader = FXMLLoader(MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem_compact.fxml"), programSettings.bundle)
        return Pair(loader, loader.load<Pane>())
    }

}
