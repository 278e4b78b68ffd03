package com.prilelia.desktop.model.google.contacts

/** Calendar URL entry of a Google contact. */
class CalendarUrl {
    var metadata: FieldMetadata? = null
    var url: String? = null
    var type: String? = null
    var formattedType: String? = null
}
