package com.prilelia.desktop.model.google.contacts

/** Age range entry of a Google contact. */
class AgeRangeType {
    var metadata: FieldMetadata? = null
    var ageRange: String? = null
}
