/*
 * Wraps a reply whose value array lists calendar groups.
 */
package com.prilelia.common.exchange.json

class ResultGraphCalendarGroupList {

    var value: List<GraphCalendarGroup>? = null;

}
