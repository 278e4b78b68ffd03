/*
 * Keeps one listener attached to at most one registry at a time. setSource removes it from the
 * previous source before weakly adding it to the new one.
 */
package com.prilelia.desktop.foundation

class ListenerBinding<T>(private val listener: ValueListener<T>, source: ListenerRegistry<T>? = null) {

    private var source: ListenerRegistry<T>? = source

    init {
        source?.addWeakListener(listener)
    }

    @Synchronized
    fun setSource(source: ListenerRegistry<T>?) {
        // A null old or new source is skipped, so setSource(null) only detaches.
        this.source?.removeListener(listener)
        source?.addWeakListener(listener)
        this.source = source
    }
}
