package com.prilelia.desktop.model.google.contacts

/** Relation entry of a Google contact. */
class Relation {
    var metadata: FieldMetadata? = null
    /**
     * person is a plain String; it holds no reference to another contact object.
     */
    var person: String? = null
    var type: String? = null
    var formattedType: String? = null
}
