package com.prilelia.desktop.model.google.contacts

/** Event (anniversary and the like) entry of a Google contact. */
class Event {
    var metadata: FieldMetadata? = null
    var date: GDate? = null
    var type: String? = null
    var formattedType: String? = null
}
