package com.prilelia.desktop.model.google.contacts

/** Tagline entry of a Google contact. */
class Tagline {
    var metadata: FieldMetadata? = null
    /**
     * Both fields stay null until they are assigned.
     */
    var value: String? = null
}
