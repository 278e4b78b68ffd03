/*
 * Plain mutable holder for one organization entry; every property is nullable and starts as null
 * until something sets it.
 */
package com.prilelia.desktop.model.google.contacts

/** Organization entry of a Google contact. */
class Organization {
    var metadata: FieldMetadata? = null
    var type: String? = null
    var formattedType: String? = null
    var startDate: GDate? = null
    var endDate: GDate? = null
    /**
     * Three states: true, false, or null when never set.
     */
    var current: Boolean? = null
    var name: String? = null
    var phoneticName: String? = null
    var department: String? = null
    var title: String? = null
    var jobDescription: String? = null
    var symbol: String? = null
    var domain: String? = null
    var location: String? = null
}
