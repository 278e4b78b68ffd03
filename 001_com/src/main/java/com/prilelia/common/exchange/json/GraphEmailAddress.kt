/*
 * Holds a mail address and a display name, both nullable.
 */
package com.prilelia.common.exchange.json

class GraphEmailAddress {

    var address: String? = null
    var name: String? = null

}
