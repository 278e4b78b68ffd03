package com.prilelia.desktop.model.google.contacts

/** Residence entry of a Google contact. */
class Residence {
    var metadata: FieldMetadata? = null
    var value: String? = null
    /**
     * A null here means not stated, so readers must not treat it as false.
     */
    var current: Boolean? = null
}
