package com.prilelia.desktop.model.google.contacts

/** Birthday entry of a Google contact. */
class Birthday {
    var metadata: FieldMetadata? = null
    var date: GDate? = null
}
