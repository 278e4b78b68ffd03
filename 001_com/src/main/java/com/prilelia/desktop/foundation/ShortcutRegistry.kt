/*
 * Holds the Shortcut entities in memory and keeps that list and the database in step. findShortcut
 * looks only at input that ends in a space, newline or carriage return. It returns the first
 * shortcut, in list order, with non-blank search text for which the InputBuffer passes
 * endsWithBeforeLast (search text with a leading space) or equalsBeforeLast, each called with 1.
 * saveShortcut and deleteShortcut change the in-memory list first and then write to the database.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.Shortcut
import com.prilelia.desktop.network.contacts.InputBuffer
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.ObservableEntityList
import org.apache.commons.lang.StringUtils

object ShortcutRegistry {

    private val shortcuts = ObservableEntityList<Shortcut>().apply {
        // The condition 1=1 is always true, so every stored Shortcut is loaded once, when the
        // object is first used.
        addAll(Database.getInstance().selectWhere(Shortcut::class.java, "1=1", null))
    }

    @JvmStatic
    fun getShortcuts() = shortcuts

    @JvmStatic
    fun findShortcut(fifo: InputBuffer): Shortcut? {
        if ((fifo.endsWith(" ") || fifo.endsWith("\n") || fifo.endsWith("\r"))) {
            return shortcuts.firstOrNull { shortcut ->
                if (StringUtils.isNotBlank(shortcut.search)) {
                    (fifo.endsWithBeforeLast(" ${shortcut.search}", 1) || fifo.equalsBeforeLast(shortcut.search, 1))
                } else {
                    false
                }
            }
        } else {
            return null
        }
    }

    @JvmStatic
    fun saveShortcut(shortcut: Shortcut) {
        if (shortcuts.contains(shortcut)) {
            shortcuts.notifyUpdated(shortcut)
        } else {
            // A new shortcut replaces any in-memory entry with the same search text. For example,
            // saving a new "brb" shortcut drops the old "brb" one from the list and adds the new
            // one at the end. A blank search text is still saved to the database but is not kept
            // in the list.
            shortcuts.removeAll(shortcuts.filter { toRemove -> toRemove.search == shortcut.search }.toList())
            if (!StringUtils.isBlank(shortcut.search)) {
                shortcuts.add(shortcut)
            }
        }
        Database.getInstance().save(shortcut)
    }

    @JvmStatic
    fun deleteShortcut(shortcut: Shortcut) {
        shortcuts.remove(shortcut)
        Database.getInstance().deleteEntity(shortcut)
    }

}
