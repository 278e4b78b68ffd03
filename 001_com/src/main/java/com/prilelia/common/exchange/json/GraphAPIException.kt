/*
 * Wraps a GraphAPIError as an IOException whose message is the error code.
 */
package com.prilelia.common.exchange.json

import java.io.IOException

class GraphAPIException(val error:GraphAPIError) : IOException(error.code){
    override fun toString(): String {
        return "GraphAPIException(error=$error)"
    }
}
