package com.prilelia.desktop.model.google.contacts

/** Photo entry of a Google contact. */
class Photo {
    var metadata: FieldMetadata? = null
    var url: String? = null
    /**
     * A null here means not set, which is not the same as false.
     */
    var default: Boolean? = null
}
