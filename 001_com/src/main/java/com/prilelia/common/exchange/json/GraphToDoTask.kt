/*
 * Holds one task as it is read from or written to JSON: scalar fields, a nested body, a recurrence
 * and checklist items. It also has an error field, so one type can carry either a task or an error
 * reply.
 */
package com.prilelia.common.exchange.json

import com.fasterxml.jackson.annotation.JsonInclude

class GraphToDoTask {

	var id: String? = null

	var title: String? = null

    var importance: String? = null;

    /**
     * ALWAYS makes Jackson write this key even when it is null, so a cleared due date goes out as
     * an explicit null instead of being left out.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
	var dueDateTime: GraphDateTimeTimeZone? = null;

    var status: String? = null;

    var isReminderOn: Boolean? = null;

    var reminderDateTime: GraphDateTimeTimeZone? = null;

    var categories: List<String>? = null;

    var body: GraphToDoTaskBody? = null;

    var recurrence: GraphPatternedRecurrence? = null;

    var error: GraphAPIError? = null;

    var checklistItems: List<GraphCheckListItem>? = null;

}
