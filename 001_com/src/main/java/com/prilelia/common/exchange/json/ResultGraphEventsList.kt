/*
 * Wraps a reply whose value array lists events.
 */
package com.prilelia.common.exchange.json

class ResultGraphEventsList {

    var value: List<GraphEvent>? = null;

}
