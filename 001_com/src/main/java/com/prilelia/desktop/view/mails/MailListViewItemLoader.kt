package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.fxml.FXMLLoader

/**
 * Loads the mail list item layout together with its loader
 */
class MailListViewItemLoader(private val context: LayoutContext) : () -> Pair<FXMLLoader, Any?> {
    override fun invoke(): Pair<FXMLLoader, Any?> {
        val fxmlLoader =
            FXMLLoader(MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem.fxml"), context.bundle)
        val item = fxmlLoader.load<Any?>()
        return Pair(fxmlLoader, item)
    }
}
