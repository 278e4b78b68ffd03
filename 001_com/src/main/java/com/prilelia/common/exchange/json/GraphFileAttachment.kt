package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

/**
 * A file attachment as uploaded to an event, the content Base64-encoded.
 */
class GraphFileAttachment : GraphAttachment() {
    @JsonProperty("@odata.type")
    var type: String? = null
    var contentBytes: String? = null
}
