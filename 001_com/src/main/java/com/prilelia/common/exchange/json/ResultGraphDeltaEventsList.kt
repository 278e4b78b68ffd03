/*
 * Wraps one page of event changes, along with the links to follow next.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

class ResultGraphDeltaEventsList {

    /**
     * The JSON key starts with '@' and contains a dot, so the property needs an explicit name.
     */
    @JsonProperty("@odata.nextLink")
    var nextLink: String? = null

    @JsonProperty("@odata.deltaLink")
    var deltaLink: String? = null

    var value: List<DeltaGraphEvent>? = null;

}
