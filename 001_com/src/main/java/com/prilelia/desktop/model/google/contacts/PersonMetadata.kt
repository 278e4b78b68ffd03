/*
 * Holds a contact's metadata; each list and flag stays null until assigned, which is different
 * from an empty list or false.
 */
package com.prilelia.desktop.model.google.contacts

/** Top-level contact metadata. */
class PersonMetadata {
    var sources: List<Source>? = null
    var previousResourceNames: List<String>? = null
    var linkedPeopleResourceNames: List<String>? = null
    var deleted: Boolean? = null
    var objectType: String? = null
}
