/*
 * Callable wrapper that runs the given action, returns null, and exposes an integer priority.
 */
package com.prilelia.desktop.foundation

import java.util.concurrent.Callable

class PriorityCallable(val priority: Int, private val runnable: () -> Unit): Callable<Void> {

    companion object {
        init {
            PrivateCtorMarker1(0)
        }
    }

    override fun call(): Void? {
        runnable()
        return null
    }
}
