package com.prilelia.desktop.model.google.contacts

/** Biography (notes) entry of a Google contact. */
class Biography {
    var metadata: FieldMetadata? = null
    var value: String? = null
    var contentType: String? = null
}
