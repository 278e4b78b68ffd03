package com.prilelia.desktop.model.google.contacts

/** External id entry of a Google contact. */
class ExternalId {
    var metadata: FieldMetadata? = null
    var value: String? = null
    var type: String? = null
    var formattedType: String? = null
}
