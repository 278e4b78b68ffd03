/*
 * Pushes checklist differences for one to-do task to the Graph API, creating, updating or deleting
 * items on the server. The task is held in a Ref.ObjectRef and read inside each callback, so
 * whatever task the reference holds when a callback runs is the one used.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.common.exchange.json.GraphToDoTask
import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.GTasksList
import kotlin.jvm.internal.Ref

class GraphChecklistSync(private val api: ExchangeGraphAPI, private val taskList: GTasksList,
                         private val taskRef: Ref.ObjectRef<GraphToDoTask>
) : ListSyncCallback<GraphCheckListItem, GraphCheckListItem> {
    override fun onAdded(received: GraphCheckListItem) {
        api.createChecklistItem(taskList.identifier, taskRef.element, received);
    }

    override fun onUpdated(received: GraphCheckListItem, inDb: GraphCheckListItem) {
        // Sends the received item as it is, without comparing its fields to the stored one.
        api.updateChecklistItem(taskList.identifier, taskRef.element, received);
    }

    override fun onRemoved(inDb: GraphCheckListItem) {
        // Both ids are force-unwrapped, so a null task id or item id throws NullPointerException.
        api.deleteChecklistItem(taskList.identifier, taskRef.element.id!!, inDb.id!!);
    }

    override fun matches(received: GraphCheckListItem, inDb: GraphCheckListItem): Boolean {
        // Two items with null ids count as a match.
        return received.id == inDb.id;
    }

}
