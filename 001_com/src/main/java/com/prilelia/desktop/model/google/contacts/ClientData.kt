package com.prilelia.desktop.model.google.contacts

/** Client-specific key/value entry of a Google contact. */
class ClientData {
    var metadata: FieldMetadata? = null
    var key: String? = null
    var value: String? = null
}
