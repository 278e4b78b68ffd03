package com.prilelia.desktop.model.google.contacts

/** Skill entry of a Google contact. */
class Skill {
    var metadata: FieldMetadata? = null
    /**
     * value may be null even when metadata is present.
     */
    var value: String? = null
}
