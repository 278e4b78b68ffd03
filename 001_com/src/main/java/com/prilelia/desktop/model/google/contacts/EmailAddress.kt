package com.prilelia.desktop.model.google.contacts

/** E-mail address entry of a Google contact. */
class EmailAddress {
    var metadata: FieldMetadata? = null
    var value: String? = null
    var type: String? = null
    var displayName: String? = null
}
