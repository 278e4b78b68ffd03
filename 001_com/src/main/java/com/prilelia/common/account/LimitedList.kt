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
        if (size >= limit) {
            removeAt(0)
        }
        delegate.add(index, element)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return if (elements.size >= limit) {
            clear()
            delegate.addAll(ArrayList(elements).subList(elements.size - limit, elements.size))
        } else {
            if (size > (limit - elements.size)) {
                removeAll(subList(0, size - (limit - elements.size)))
            }
            return delegate.addAll(elements)
        }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return if (elements.size >= limit) {
            clear()
            delegate.addAll(ArrayList(elements).subList(elements.size - limit, elements.size))
        } else {
            if (size > (limit - elements.size)) {
                removeAll(subList(0, size - (limit - elements.size)))
            }
            delegate.addAll(index, elements)
        }
    }
}
