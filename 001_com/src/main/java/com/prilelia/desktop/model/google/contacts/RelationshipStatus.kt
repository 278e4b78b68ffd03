package com.prilelia.desktop.model.google.contacts

/** Relationship status entry of a Google contact. */
class RelationshipStatus {
    var metadata: FieldMetadata? = null
    /**
     * Both strings are set independently; changing one leaves the other untouched.
     */
    var value: String? = null
    var formattedValue: String? = null
}
