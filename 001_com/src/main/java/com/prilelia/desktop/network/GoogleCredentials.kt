/*
 * Holds an optional label and URL, a header flag, and a key-version enum.
 */
package com.prilelia.desktop.network

open class GoogleCredentials(val label: String?, val url: String?, val header: Boolean = false) {

    enum class KeyVersion {
        V0,
        V1
    }
}
