/*
 * Holds the date span of a recurrence, with dates kept as unparsed strings.
 */
package com.prilelia.common.exchange.json

class GraphRange {

    var type: String? = null;
    var startDate: String? = null;
    var endDate: String? = null;
    var recurrenceTimeZone: String? = null;
    var numberOfOccurrences: Int? = null;

}
