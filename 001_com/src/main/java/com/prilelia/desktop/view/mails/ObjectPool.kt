/*
 * Keeps a list of prebuilt objects, filled and refilled on a single background thread, so callers
 * rarely wait for creation.
 */
package com.prilelia.desktop.view.mails

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ObjectPool2<T>(private val createObject: () -> T, count: Int) {

    // The pool is always filled up to 100 objects; count is not used.
    private val poolSize = 100
    private val pool = Collections.synchronizedList(ArrayList<T>(poolSize))
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        executor.submit { fillPool() }
    }

    private fun fillPool() {
        while (pool.size < poolSize) {
            pool.add(createObject())
        }
    }

    /**
     * Hands out the oldest pooled object and queues a refill; on an empty pool it creates one on
     * the calling thread instead.
     */
    fun acquire(): T {
        synchronized(pool) {
            if (pool.isNotEmpty()) {
                executor.submit { fillPool() }
                return pool.removeAt(0)
            }
        }
        return createObject()
    }
}
