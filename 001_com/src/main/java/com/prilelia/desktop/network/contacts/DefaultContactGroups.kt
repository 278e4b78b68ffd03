/*
 * Returns a fresh two-element list of fixed group resource names on every call.
 */
package com.prilelia.desktop.network.contacts

object DefaultContactGroups {
    fun getDefaultGroupNames(): List<String> {
        return listOf(
            "contactGroups/myContacts",
            "contactGroups/starred"
        )}
}
