package com.prilelia.common.exchange.json

/**
 * A checklist item (subtask) of a To-Do task. Also stored as JSON in the task's exchangeChecklistItems.
 */
class GraphCheckListItem {

    var id: String? = null

    var displayName: String? = null

    @get:org.codehaus.jackson.annotate.JsonProperty("isChecked")
    @set:org.codehaus.jackson.annotate.JsonProperty("isChecked")
    @get:com.fasterxml.jackson.annotation.JsonProperty("isChecked")
    @set:com.fasterxml.jackson.annotation.JsonProperty("isChecked")
    var isChecked: Boolean = false

    var createdDateTime: String? = null

    var error: GraphAPIError? = null

}
