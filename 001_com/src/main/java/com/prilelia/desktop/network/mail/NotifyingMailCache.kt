/*
 * Passes every cache operation through to the wrapped cache. At construction it registers a
 * RefreshOnChangeListener, built with this wrapper, on the wrapped cache's items. Save also calls
 * notifyListeners on the change notifier through DialogUtils.runOnFxThread, after the wrapped save
 * has returned.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.ChangeNotifier2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.PrimaryKeyed
import com.prilelia.desktop.persistency.EntityCache

class NotifyingMailCache<T : PrimaryKeyed>(
        private val mailObjectsCache: EntityCache<T>,
        internal val mailsChangedListener: ChangeNotifier2
) : EntityCache<T> {
    init {
        mailObjectsCache.items.addListener(RefreshOnChangeListener(this))
    }

    override val items get() = mailObjectsCache.items

    override fun getByPk(pk: Int) = mailObjectsCache.getByPk(pk)

    override fun addAll(obj: List<T>) = mailObjectsCache.addAll(obj)

    override fun save(obj: T) {
        mailObjectsCache.save(obj)
        DialogUtils.runOnFxThread {
            mailsChangedListener.notifyListeners()
        }
    }

    override fun remove(obj: T) {
        mailObjectsCache.remove(obj)
    }
}
