/*
 * Counts the threads in a page, treating a missing list as zero, in the shape fetchAllPages
 * expects for its count function.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.json.GMailThreads

internal data object ThreadCountMapper : (GMailThreads) -> Int {
    override operator fun invoke(it: GMailThreads): Int {
        return it.threads?.size ?: 0
    }
}
