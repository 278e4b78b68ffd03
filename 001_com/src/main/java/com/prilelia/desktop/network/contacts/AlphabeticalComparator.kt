package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.ChangeObserver2
import com.prilelia.desktop.model.db.Contact
import java.lang.ref.WeakReference
import java.text.Collator
import java.util.Collections

/**
 * Orders contacts alphabetically by display name (by the rules of the default locale), keeping the sort
 * key of each name; flush() drops the kept keys after names changed and tells the observers.
 */
class AlphabeticalComparator : Comparator<Contact> {
    private val collator: Collator = Collator.getInstance()
    private val keys: MutableMap<String, java.text.CollationKey> = Collections.synchronizedMap(HashMap())
    private val observers: MutableList<WeakReference<ChangeObserver2>> = Collections.synchronizedList(ArrayList())

    override fun compare(contact1: Contact, contact2: Contact): Int =
        keyOf(contact1.displayName).compareTo(keyOf(contact2.displayName))

    private fun keyOf(name: String?): java.text.CollationKey {
        val text = name?.trim() ?: ""
        return keys.getOrPut(text) { collator.getCollationKey(text) }
    }

    fun addObserver(observer: WeakReference<ChangeObserver2>) {
        observers.add(observer)
    }

    fun flush() {
        keys.clear()
        val alive = synchronized(observers) {
            observers.removeIf { it.get() == null }
            observers.mapNotNull { it.get() }
        }
        alive.forEach { it.changed() }
    }
}
