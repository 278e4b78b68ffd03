/*
 * Extends the event type with an error field for error replies.
 */
package com.prilelia.common.exchange.json

class ResultGraphEvent : GraphEvent() {

    var error: GraphAPIError? = null;

}
