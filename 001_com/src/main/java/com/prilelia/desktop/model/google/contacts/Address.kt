/*
 * Holds one postal address of a contact as nullable properties, with unset parts staying null;
 * metadata can say whether this address is the primary one.
 */
package com.prilelia.desktop.model.google.contacts

/** Postal address entry of a Google contact. */
class Address {
    var metadata: FieldMetadata? = null
    var formattedValue: String? = null
    var type: String? = null
    var poBox: String? = null
    var streetAddress: String? = null
    var extendedAddress: String? = null
    var city: String? = null
    var region: String? = null
    var postalCode: String? = null
    var country: String? = null
    var countryCode: String? = null
}
