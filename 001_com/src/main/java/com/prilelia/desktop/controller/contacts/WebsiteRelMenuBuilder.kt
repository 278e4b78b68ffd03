/*
 * Pops up a context menu at a screen position with one item for each website rel, work or home,
 * that no existing website entry uses. Picking an item creates a ContactWebsite with that rel and
 * hands it to the listener passed in at call time. Both arguments arrive untyped and are cast, so
 * other types throw ClassCastException.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem

internal class WebsiteRelMenuBuilder(
    /**
     * Shows the context menu to add a website.
     */
    private val controller: ContactEditExchangeController
) :
    (Any?, Any?) -> Unit {
    override fun invoke(buttonContext: Any?, createdListener: Any?) {
        buttonContext as ScreenPosition
        createdListener as (ContactWebsite) -> Unit

        val menu = ContextMenu()
        val possibilities = arrayOf("work", "home")
        // Example: with one existing work entry, only home is offered. With both rels in use the
        // menu is empty, and a null entry list offers both.
        menu.items.setAll(*possibilities
            .filter({ !(controller.websiteEntries?.map({ it.rel })?.contains(it) ?: false) })
            .map({ rel ->
                val item = MenuItem(ContactWebsite.getRelLabel(controller.programSettings.resourceBundle, rel))
                item.setOnAction { createWebsiteWithRel(createdListener, rel, it) }
                item
            }).toTypedArray())

        menu.show(controller.vBoxEntries.scene.window, buttonContext.screenX, buttonContext.screenY)
    }

    /**
     * Adds a website entry.
     */
    private fun createWebsiteWithRel(
        createdListener: (ContactWebsite) -> Unit,
        rel: String,
        event: ActionEvent
    ) {
        val website = ContactWebsite()
        website.rel = rel
        createdListener(website)
    }

}
