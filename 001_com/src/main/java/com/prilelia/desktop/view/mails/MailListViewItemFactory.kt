/*
 * Creates mail list rows from prebuilt FXML items, picking the pool that matches the saved list
 * design and returning the row controller with its root pane. Each design has its own pool held in
 * a static field of MailListViewItem, created once on first use and shared by all later calls.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.layout.Pane

object MailListViewItemFactory {

    fun createItem(
        programSettings: LayoutContext,
        allowInteraction: Boolean
    ): Pair<MailListViewItem, Pane> {
        // Reads the emaillistdesign preference over the EmailListDesign values, with 0 given as
        // its default.
        val design = PropertyUtils.enumPreference(
            PropertyUtils.EmailListDesign.values(),
            "emaillistdesign",
            0
        )

        val (loader, emailIemView) = when (design.get()) {
            PropertyUtils.EmailListDesign.COMPACT -> {
                // Double-checked creation under the MailListViewItem class lock, so concurrent
                // callers build only one pool per design; the programSettings of the first call
                // stays in the loader for every later row of that design.
                if (MailListViewItem.loaderCacheSecond == null) {
                    synchronized(MailListViewItem::class.java) {
                        if (MailListViewItem.loaderCacheSecond == null) {
                            MailListViewItem.loaderCacheSecond =
                                ObjectPool2(MailListViewItemLoader2(programSettings), 100)
                        }
                    }
                }
                MailListViewItem.loaderCacheSecond!!.acquire()
            }

            PropertyUtils.EmailListDesign.NARROW -> {
                if (MailListViewItem.loaderCacheThird == null) {
                    synchronized(MailListViewItem::class.java) {
                        if (MailListViewItem.loaderCacheThird == null) {
                            MailListViewItem.loaderCacheThird =
                                ObjectPool2(MailListViewItemNarrowLoader(programSettings), 100)
                        }
                    }
                }
                MailListViewItem.loaderCacheThird!!.acquire()
            }

            else -> {
                // Every design other than COMPACT and NARROW uses the standard loader and its
                // pool.
                if (MailListViewItem.loaderCache == null) {
                    synchronized(MailListViewItem::class.java) {
                        if (MailListViewItem.loaderCache == null) {
                            MailListViewItem.loaderCache =
                                ObjectPool2(MailListViewItemLoader(programSettings), 100)
                        }
                    }
                }
                MailListViewItem.loaderCache!!.acquire()
            }
        }

        val controller = loader.getController<MailListViewItem>()

        // Set on each acquisition, since a pooled row carries no value from this call.
        controller.apply {
            this.allowInteraction = allowInteraction
        }

        return Pair(controller, emailIemView)
    }
}
