/*
 * Merges received relations into one contact's ContactRelation rows held in the relations cache.
 * New relations become rows keyed to the contact, and matched rows are overwritten and handed back
 * through addSubobject. Rows are dropped through removeSubobject. A pair matches only when all
 * three copied values are equal, so a relation whose person text changed matches no stored row.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.google.contacts.Relation
import org.apache.commons.lang.StringUtils

class RelationMerger(private val contact: Contact) : ListSyncCallback<Relation, ContactRelation> {

    private fun copyRelation(received: Relation, contactRelation: ContactRelation) {
        // label takes the formatted type, while rel takes the raw type mapped through
        // fromPeopleAPIToRel.
        contactRelation.label = received.formattedType
        contactRelation.rel = ContactRelation.fromPeopleAPIToRel(received.type)
        contactRelation.text = received.person
    }

    override fun onAdded(received: Relation) {
        ContactRelation().also {
            // The contact key is set before copyRelation and addSubobject, so the row reaches the
            // cache already linked.
            it.fkContact = contact.pk
            copyRelation(received, it)
            (ContactManager.getInstance()!!.relations).addSubobject(it)
        }
    }

    override fun onUpdated(received: Relation, contactRelation: ContactRelation) {
        copyRelation(received, contactRelation)
        (ContactManager.getInstance()!!.relations).addSubobject(contactRelation)
    }

    override fun onRemoved(inDb: ContactRelation) {
        (ContactManager.getInstance()!!.relations).removeSubobject(inDb)
    }

    override fun matches(received: Relation, inDb: ContactRelation): Boolean {
        // Each comparison is null-safe. A stored row with the same type and label but a different
        // person text does not match, because every field must be equal.
        return (StringUtils.equals(received.type, inDb.rel)
                && StringUtils.equals(received.formattedType, inDb.label)
                && StringUtils.equals(received.person, inDb.text))
    }
}
