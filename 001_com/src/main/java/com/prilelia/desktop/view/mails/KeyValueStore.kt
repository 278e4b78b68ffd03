/*
 * String storage by key; a lookup may return null.
 */
package com.prilelia.desktop.view.mails

interface KeyValueStore {
    fun lookupValue(key: String): String?
    fun storeValue(key: String, value: String)
}
