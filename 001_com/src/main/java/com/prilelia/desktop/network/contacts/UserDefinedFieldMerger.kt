/*
 * Merges received user defined key and value pairs into one contact's ContactUserDefinedField rows
 * in the userDefinedFields cache. A new pair becomes a row keyed to the contact, and a matched row
 * gets its key and value rewritten and is passed back through addSubobject. Rows are removed
 * through removeSubobject.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.google.contacts.UserDefined
import org.apache.commons.lang.StringUtils

/**
 * Merges user defined fields.
 */
class UserDefinedFieldMerger(private val contact: Contact) : ListSyncCallback<UserDefined, ContactUserDefinedField> {

    private fun copyUserDefinedField(received: UserDefined, contactUserDefinedField: ContactUserDefinedField) {
        // Only the key and value are copied; fkContact is set by onAdded alone.
        contactUserDefinedField.keyname = received.key
        contactUserDefinedField.valuecontent = received.value
    }

    override fun onAdded(received: UserDefined) {
        ContactUserDefinedField().also {
            // The key is assigned before the copy and before the cache sees the row.
            it.fkContact = contact.pk
            copyUserDefinedField(received, it)
            (ContactManager.getInstance()!!.userDefinedFields).addSubobject(it)
        }
    }

    override fun onUpdated(received: UserDefined, contactUserDefinedField: ContactUserDefinedField) {
        copyUserDefinedField(received, contactUserDefinedField)
        (ContactManager.getInstance()!!.userDefinedFields).addSubobject(contactUserDefinedField)
    }

    override fun onRemoved(inDb: ContactUserDefinedField) {
        (ContactManager.getInstance()!!.userDefinedFields).removeSubobject(inDb)
    }

    override fun matches(received: UserDefined, inDb: ContactUserDefinedField): Boolean {
        // Both key and value must be equal, with nulls treated as equal. A received key x with
        // value 2 does not match a stored row with key x and value 1, so a changed value matches
        // no stored row.
        return (StringUtils.equals(received.key, inDb.keyname)
                && StringUtils.equals(received.value, inDb.valuecontent))
    }
}
