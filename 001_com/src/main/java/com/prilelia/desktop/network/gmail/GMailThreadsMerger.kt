/*
 * Merges two pages of thread results by putting the second page's threads after the first's in a
 * new list, which is set on the first object and returned. Either list being null throws
 * NullPointerException.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.json.GMailThreads

internal data object GMailThreadsMerger : (GMailThreads, GMailThreads) -> GMailThreads {
    override operator fun invoke(gMailThreads1: GMailThreads, gMailThreads2: GMailThreads): GMailThreads {
        val m = ArrayList<GMailThreads.GMailThread>()
        m.addAll(gMailThreads1.threads!!)
        m.addAll(gMailThreads2.threads!!)
        gMailThreads1.threads = m
        return gMailThreads1
    }
}
