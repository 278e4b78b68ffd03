package com.prilelia.desktop.model.google.contacts

/** URL entry of a Google contact. */
class Url {
    var metadata: FieldMetadata? = null
    /**
     * value is a plain String; nothing here checks that it parses as a URL.
     */
    var value: String? = null
    var type: String? = null
    var formattedType: String? = null
}
