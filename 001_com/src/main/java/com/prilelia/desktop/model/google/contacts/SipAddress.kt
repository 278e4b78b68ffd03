package com.prilelia.desktop.model.google.contacts

/** SIP address entry of a Google contact. */
class SipAddress {
    var metadata: FieldMetadata? = null
    var value: String? = null
    /**
     * type and formattedType may both be null or disagree; nothing checks that they match.
     */
    var type: String? = null
    var formattedType: String? = null
}
