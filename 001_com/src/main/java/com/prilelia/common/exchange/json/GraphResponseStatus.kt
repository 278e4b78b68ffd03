/*
 * Holds a response value and its time, both as raw strings.
 */
package com.prilelia.common.exchange.json

class GraphResponseStatus {

    var response: String? = null;
    var time: String? = null;

}
