package com.prilelia.desktop.model.google.contacts

/** Phone number entry of a Google contact. */
class PhoneNumber {
    /**
     * value and canonicalForm are separate fields; nothing here keeps them consistent.
     */
    var metadata: FieldMetadata? = null
    var value: String? = null
    var canonicalForm: String? = null
    var type: String? = null
    var formattedType: String? = null
}
