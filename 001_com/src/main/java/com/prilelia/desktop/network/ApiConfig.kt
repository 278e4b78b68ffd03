/*
 * Exposes one fixed base URL to Java callers through a static getter.
 */
package com.prilelia.desktop.network

class ApiConfig {
    companion object {
        private val baseUrl = "https://api.planner.example"

        @JvmStatic
        fun getBaseUrl() = baseUrl
    }
}
