/*
 * Callback that receives one integer result through onResult.
 */
package com.prilelia.common.exchange

interface ResultCallback {
    fun onResult(result: Int)
}
