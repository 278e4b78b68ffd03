/*
 * Holds only a location's display name, which may be null.
 */
package com.prilelia.common.exchange.json

class GraphLocation {

    var displayName: String? = null

}
