package com.prilelia.desktop.model.google.contacts

/** Metadata of a field of a Google contact. */
class FieldMetadata {
    var primary: Boolean? = null
}
