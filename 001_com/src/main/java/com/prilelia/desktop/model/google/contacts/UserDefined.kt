package com.prilelia.desktop.model.google.contacts

/** User-defined key/value entry of a Google contact. */
class UserDefined {
    var metadata: FieldMetadata? = null
    /**
     * Nothing here requires key to be non-null or unique across entries.
     */
    var key: String? = null
    var value: String? = null
}
