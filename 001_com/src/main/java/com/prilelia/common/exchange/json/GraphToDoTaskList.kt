/*
 * Holds one task list, and the two flags stay false when their keys are absent.
 */
package com.prilelia.common.exchange.json

class GraphToDoTaskList {

    var id: String? = null;
    var displayName: String? = null;
    var isOwner: Boolean = false;
    var isShared: Boolean = false;
    var wellknownListName: String? = null;

}
