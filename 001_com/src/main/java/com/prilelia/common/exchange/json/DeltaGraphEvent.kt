/*
 * A GraphEvent from a delta response, carrying an optional @removed marker.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

class DeltaGraphEvent : GraphEvent(){
    @JsonProperty("@removed")
    var removed: GraphRemoved? = null
}
