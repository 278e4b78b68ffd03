/*
 * Keeps an observable list of mail messages read from the database without their body columns;
 * reload queries the rows into a local buffer, marks each entity as loaded without body, then
 * swaps the buffer into the shared items list under its lock.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed
import com.prilelia.desktop.model.db.mails.MailMessage

class MailMessageCache(
        clazz: Class<MailMessage>,
        orderBy: String?,
        addObject: (MailMessage) -> Unit,
        removeObject: (MailMessage) -> Unit,

        updateObject: (MailMessage) -> Unit = MailMessageAddCallback):
        ObservableDbList<MailMessage>(clazz, orderBy, addObject, removeObject, updateObject)
{
    companion object {
        /**
         * Computed once for the class, passing bodyHtml and bodyPlain to columnList so reloads
         * skip the message bodies.
         */
        private val selectColumns: String = Database.columnList(MailMessage::class.java, setOf("bodyHtml", "bodyPlain"))
    }

    override fun reload() {
        val buffer = ArrayList<MailMessage>()
        val function: (PrimaryKeyed) -> Unit = { entity: PrimaryKeyed ->
            entity as MailMessage
            entity.wasLoadedWithoutBody()
            buffer.add(entity)
        }
        // orderBy is pasted raw after the always-true 1=1 condition, so it must be a complete
        // clause.
        if (orderBy != null) {
            Database.getInstance().selectFromWhere(
                    clazz,
                    "SELECT $selectColumns", "1=1 $orderBy",
                    function
            );
        } else {
            Database.getInstance().selectFromWhere(
                    clazz,
                    "SELECT $selectColumns",
                    "1=1",
                    function
            )
        }
        // The buffer is filled before taking the lock, so the query never holds items; loading
        // stays true only while setAll runs.
        synchronized(items) {
            loading = true
            items.setAll(buffer)
            loading = false
        }
    }
}
