package com.prilelia.desktop.model.google.contacts

/** Bragging rights entry of a Google contact. */
class BraggingRights {
    var metadata: FieldMetadata? = null
    var value: String? = null
}
