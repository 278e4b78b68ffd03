/*
 * Copies stored proxy preferences into JVM system properties that the Java networking stack reads.
 */
package com.prilelia.desktop.network

import com.prilelia.desktop.persistency.PropertyUtils

object ProxySettings {
    @JvmStatic
    fun configureProxy() {
        // With a manual proxy, system proxy detection is turned off and one host and port serve
        // both HTTP and HTTPS.
        if (PropertyUtils.getBooleanPropertyOrDefault("useproxy", false)) {
            System.setProperty("java.net.useSystemProxies", "false")
            System.setProperty("http.proxyHost", PropertyUtils.getProperty("proxyhost"))
            System.setProperty("http.proxyPort", PropertyUtils.getProperty("proxyport"))
            System.setProperty("https.proxyHost", PropertyUtils.getProperty("proxyhost"))
            System.setProperty("https.proxyPort", PropertyUtils.getProperty("proxyport"))

        } else {
            // Otherwise system proxies are used only when usesysproxy2 is true; it defaults to
            // false.
            System.setProperty(
                "java.net.useSystemProxies",
                if (PropertyUtils.getBooleanPropertyOrDefault("usesysproxy2", false)) "true" else "false"
            )
        }
    }
}
