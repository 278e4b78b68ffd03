/*
 * Holds one templates sync response: a sync token plus optional JSON arrays of folder, event and
 * deleted items.
 */
package com.prilelia.desktop.network.calengooserver.templates.json

import com.fasterxml.jackson.databind.node.ArrayNode

class TemplatesSyncResult(
    var syncToken: Long,
    var folderItems: ArrayNode?,
    var eventItems: ArrayNode?,
    var deletedItems: ArrayNode?
)
{
    /**
     * Builds an empty result with token 0 and all three arrays null.
     */
    constructor(): this(0, null, null, null)
}
