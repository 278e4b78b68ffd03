/*
 * Wraps a reply whose value array lists calendars.
 */
package com.prilelia.common.exchange.json

class ResultGraphCalendarList {

    var value: List<GraphCalendar>? = null;

}
