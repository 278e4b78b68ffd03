/*
 * Wraps one page of tasks, plus the '@odata.nextLink' link to the next page if there is one.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

class ResultGraphToDoTasks {

    @JsonProperty("@odata.nextLink")
    var nextLink: String? = null

    var value: List<GraphToDoTask>? = null;

}
