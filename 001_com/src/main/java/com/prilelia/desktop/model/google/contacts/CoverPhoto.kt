package com.prilelia.desktop.model.google.contacts

/** Cover photo entry of a Google contact. */
class CoverPhoto {
    var metadata: FieldMetadata? = null
    var url: String? = null
    var default: Boolean? = null
}
