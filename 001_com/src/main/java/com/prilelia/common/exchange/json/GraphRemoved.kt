/*
 * Holds only the reason string given for a removed item.
 */
package com.prilelia.common.exchange.json

class GraphRemoved {

    var reason: String? = null;

}
