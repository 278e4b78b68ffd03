/*
 * Orders contacts by trimmed display name, ignoring case and treating a null name as empty; e.g. "
 * bob" sorts after "Alice".
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import org.apache.commons.lang.StringUtils

object ContactNameComparator : (Contact, Contact) -> Int {
    override fun invoke(
        contact1: Contact,
        contact2: Contact
    ): Int {
        val t1 = StringUtils.trim(StringUtils.defaultString(contact1.displayName))
        val t2 = StringUtils.trim(StringUtils.defaultString(contact2.displayName))
        return t1.compareTo(t2, ignoreCase = true)
    }
}
