/*
 * Holds a postal address as separate nullable string parts.
 */
package com.prilelia.common.exchange.json

class GraphPhysicalAddress {

	var street: String? = null
	var city: String? = null
	var state: String? = null
	var countryOrRegion: String? = null
	var postalCode: String? = null

}
