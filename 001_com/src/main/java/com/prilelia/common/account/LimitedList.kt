/*
 * Wraps a mutable list and, when an add would go past limit, drops the oldest front elements so
 * only the newest remain; all other operations go straight to delegate.
 */
package com.prilelia.common.account

/**
 * List with a max number of elements.
 */
class LimitedList<T>(private val limit: Int = 30,
                     private val delegate: MutableList<T>): MutableList<T> by delegate {

    override fun add(element: T): Boolean {
        if (size >= limit) {
            removeAt(0)
        }
        return delegate.add(element)
    }

    override fun add(index: Int, element: T) {
        var position = index
        if (size >= limit) {
            removeAt(0)
            // The front removal moves every later element down one, so the insert index follows
            // them.
            if (position > 0) position--
        }
        delegate.add(position, element)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return if (elements.size >= limit) {
            clear()
            // Alone, the batch fills the list, so only its last limit elements stay: limit 30 with
            // 40 elements keeps elements 10 to 39.
            delegate.addAll(ArrayList(elements).subList(elements.size - limit, elements.size))
        } else {
            // Trims just enough front elements to end at exactly limit: limit 30, size 28, adding
            // 5 removes the first 3.
            if (size > (limit - elements.size)) {
                subList(0, size - (limit - elements.size)).clear()
            }
            return delegate.addAll(elements)
        }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return if (elements.size >= limit) {
            clear()
            delegate.addAll(ArrayList(elements).subList(elements.size - limit, elements.size))
        } else {
            var position = index
            if (size > (limit - elements.size)) {
                val count = size - (limit - elements.size)
                subList(0, count).clear()
                // Moves the index left by the removed count, stopping at 0.
                position -= minOf(position, count)
            }
            delegate.addAll(position, elements)
        }
    }
}
