package com.prilelia.desktop.model.google.contacts

/** File-as entry of a Google contact. */
class FileAs {
    var metadata: FieldMetadata? = null
    var value: String? = null
}
