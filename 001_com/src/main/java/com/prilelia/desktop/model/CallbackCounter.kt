/*
 * Counts outstanding operations. calculateRecreateLater runs its callback at once when nothing is
 * outstanding; otherwise it queues the callback until release brings the count to zero.
 */
package com.prilelia.desktop.model

class CallbackCounter {

    var count = 0;

    var onZeroCallbacks: MutableList<() -> Unit> = ArrayList<() -> Unit>();

    @Synchronized
    fun acquire() {
        count++;
    }

    @Synchronized
    fun release() {
        count--;
        if (count <= 0) {
            count = 0;
            for (callback in onZeroCallbacks!!) {
                callback();
            }
            onZeroCallbacks!!.clear();
        }
    }

    @Synchronized
    fun calculateRecreateLater(callback: () -> Unit) {
        if (count <= 0) {
            callback()
        } else {
            onZeroCallbacks.add(callback)
        }
    }

}
