/*
 * Holds a recurrence rule's fields, all nullable so that JSON keys which are absent stay null.
 */
package com.prilelia.common.exchange.json

class GraphPattern {

	var type: String? = null
	var interval: Int? = null
	var month: Int? = null
	var dayOfMonth: Int? = null
	var daysOfWeek: List<String>? = null
	var index: String? = null
	var firstDayOfWeek: String? = null

}
