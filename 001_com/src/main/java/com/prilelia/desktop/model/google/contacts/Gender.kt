package com.prilelia.desktop.model.google.contacts

/** Gender entry of a Google contact. */
class Gender {
    var metadata: FieldMetadata? = null
    var value: String? = null
    var formattedValue: String? = null
    var addressMeAs: String? = null
}
