/*
 * Runs submitted tasks on one worker thread taken from a PriorityBlockingQueue. Each submitted
 * Callable is wrapped in a PrioritizedFuture together with a priority, taken from PriorityCallable
 * or defaulting to zero.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.PrioritizedFuture
import com.prilelia.desktop.foundation.PriorityCallable
import java.util.concurrent.Callable
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Core and maximum pool size are both 1, so queued tasks run strictly one after another.
 */
class PriorityTaskExecutor internal constructor(unit: TimeUnit, queue: PriorityBlockingQueue<Runnable>): ThreadPoolExecutor(1, 1, 0L, unit, queue) {
    override fun <T> newTaskFor(callable: Callable<T>): RunnableFuture<T> {
        val future = super.newTaskFor(callable)

        // Tasks without an explicit priority get priority 0.
        var priority = 0
        if (callable is PriorityCallable) {
            priority = callable.priority
        }

        return PrioritizedFuture(future, priority)
    }
}
