/*
 * Holds a start and an end, each a date-time with its zone.
 */
package com.prilelia.common.exchange.json

class GraphTimeSlot {

	var start: GraphDateTimeTimeZone? = null
	var end: GraphDateTimeTimeZone? = null

}
