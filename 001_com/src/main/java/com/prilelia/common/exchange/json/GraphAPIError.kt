/*
 * Error body from the Graph API, bound by Jackson, with hyphenated keys mapped through
 * JsonProperty and innerError nesting the same shape. toString prints nested errors recursively.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

class GraphAPIError{
    var code:String? = null
    var message:String? = null
    var date:String? = null
    @JsonProperty("request-id")
    var requestId:String? = null
    @JsonProperty("client-request-id")
    var clientRequestId:String? = null
    var innerError:GraphAPIError? = null

    override fun toString(): String {
        return "GraphAPIError(code=$code, message=$message, date=$date, requestId=$requestId, clientRequestId=$clientRequestId, innerError=$innerError)"
    }
}
