/*
 * Applies the result of comparing received task lists with stored ones for an EWS task source,
 * keeping the database and the source's in-memory lists in step.
 */
package com.prilelia.common.exchange

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.persistency.Database
import org.apache.commons.lang.StringUtils

class EwsTaskListSync(
    private val source: com.prilelia.common.exchange.ExchangeTasksSync2,
) : ListSyncCallback<GTasksList, GTasksList> {

    override fun onAdded(received: GTasksList) {
        // The received identifier fills both identifier slots; the list is saved before it is
        // registered with the source.
        val l = GTasksList(received.name, received.identifier, source, ExchangeTasksSync2.getTasksAccount(source).pk, received.identifier)
        Database.getInstance().save(l)
        source.addTaskList(l)
    }

    override fun onUpdated(received: GTasksList, inDb: GTasksList) {
        // Saves only when the name differs; StringUtils.equals treats two nulls as equal.
        if (!StringUtils.equals(inDb.name, received.name)) {
            inDb.name = received.name
            Database.getInstance().save(inDb)
        }
    }

    override fun onRemoved(inDb: GTasksList) {
        // Drops the list from the source first, then deletes its row.
        ExchangeTasksSync2.getLists(source).remove(inDb);
        Database.getInstance().deleteEntity(inDb)
    }

    override fun matches(received: GTasksList, inDb: GTasksList): Boolean {
        // Identity is the remote identifier alone.
        return StringUtils.equals(received.identifier, inDb.identifier)
    }
}
