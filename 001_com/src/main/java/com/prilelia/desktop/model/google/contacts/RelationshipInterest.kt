package com.prilelia.desktop.model.google.contacts

/** Relationship interest entry of a Google contact. */
class RelationshipInterest {
    var metadata: FieldMetadata? = null
    /**
     * value and formattedValue are stored independently; neither is computed from the other.
     */
    var value: String? = null
    var formattedValue: String? = null
}
