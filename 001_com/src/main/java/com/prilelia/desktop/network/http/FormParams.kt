/*
 * Provides a static hook that leaves the given parameter list unchanged.
 */
package com.prilelia.desktop.network.http

import org.apache.http.message.BasicNameValuePair

object FormParams {

    // Adds no parameters.
    @JvmStatic
    fun addParameters(params: ArrayList<BasicNameValuePair>) {
    }

}
