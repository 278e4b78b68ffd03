/*
 * Forwards each EntityCache operation for MailThread to the wrapped delegate, so items, saves and
 * removals act on that cache. It also holds a public ListenerRegistry of StringPair named cache.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.ListenerRegistry
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.persistency.EntityCache
import com.prilelia.desktop.persistency.ObservableEntityList

class MailThreadCache(private val delegate: EntityCache<MailThread>) : EntityCache<MailThread> {

    val cache = ListenerRegistry<StringPair>()

    override val items: ObservableEntityList<MailThread> get() = delegate.items
    override fun save(obj: MailThread) = delegate.save(obj)
    override fun addAll(obj: List<MailThread>) = delegate.addAll(obj)
    override fun getByPk(pk: Int) = delegate.getByPk(pk)
    override fun remove(obj: MailThread) = delegate.remove(obj)

}
