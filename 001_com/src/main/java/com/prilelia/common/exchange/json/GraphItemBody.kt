/*
 * Holds a body's content text and its content type, both nullable.
 */
package com.prilelia.common.exchange.json

class GraphItemBody {

    var content: String? = null
    var contentType: String? = null

}
