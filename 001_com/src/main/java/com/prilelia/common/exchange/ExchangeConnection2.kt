/*
 * Builds ExchangeService clients for one account and runs work against them. Each read of
 * exchangeService builds a new service: proxy from settings, then OAuth2 bearer credentials with
 * the Office 365 endpoint or user name and password, then the explicit URL or an autodiscovered
 * one. runWithService keeps one service per thread in threadSession, refreshing its bearer token
 * before reuse. Autodiscovered URLs are shared by user name across all instances.
 */
package com.prilelia.common.exchange

import com.prilelia.common.ExchangeAccount
import com.prilelia.common.account.OAuth2Provider
import com.prilelia.notshared.AppSettings
import app.content.UiUtils
import java.net.URI
import java.util.HashMap
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.WebProxy
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.credential.WebProxyCredentials
import microsoft.exchange.webservices.data.property.complex.FolderId
import org.apache.commons.lang.StringUtils

class ExchangeConnection2(override val userName: String?, private val accountPassword: String?, @JvmField val url: String?, private var iAccount: OAuth2Provider, private var contentResolver: UiUtils<*>) : ExchangeConnection {

    companion object {
        /**
         * Holds one service per thread; it is replaced whenever a call arrives with a different
         * account key.
         */
        private val threadSession = ThreadLocal<ExchangeAccount>()
        /**
         * Filled only after a successful autodiscovery, so each user name is discovered once per
         * process.
         */
        private val autodiscoverUrls = HashMap<String, URI>()

        @JvmStatic
        fun toFolderId(idurl: String): FolderId {
            // The first FolderType whose folderId equals idurl decides; an unmatched id, or a
            // match without a well-known name, becomes a plain FolderId.
            val standardFolder = FolderType.values().firstOrNull { type -> type.folderId == idurl }
            val wellKnownFolderName = standardFolder?.wellKnownFolderName
            if (wellKnownFolderName != null) {
                return FolderId.getFolderIdFromWellKnownFolderName(wellKnownFolderName)
            }
            return FolderId(idurl)
        }

        // Accepts autodiscover redirection URLs that use HTTPS.
        private fun acceptAll(s: String?): Boolean {
            return s != null && s.trim().startsWith("https://", ignoreCase = true)
        }
    }

    override val password: String? get() = url

    override val exchangeService: ExchangeService get() {
        // Initializing the API object
        val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
                // Proxy.
        if (AppSettings.getBoolean("useproxy", false)) {
            var webCreds: WebProxyCredentials? = null
            // Proxy credentials are attached only when a proxy user is set.
            if (!StringUtils.isBlank(AppSettings.getProperty("proxyuser"))) {
                webCreds = WebProxyCredentials(AppSettings.getProperty("proxyuser"), AppSettings.getProperty("proxypassword"), AppSettings.getProperty("proxydomain"))
            }

            val proxy = AppSettings.getProperty("proxyhost")
            val port = AppSettings.getProperty("proxyport")

            // A missing or non-numeric proxyport makes parseInt throw.
            service.webProxy = WebProxy(proxy, Integer.parseInt(port), webCreds)
        }

        var localUrl = url
        // A stored access token selects OAuth2; authenticateOAuth2 runs before the token is read
        // again, and the fixed Office 365 URL replaces url.
        if (iAccount.getOauth2accesstoken(contentResolver) != null) {
            iAccount.authenticateOAuth2(contentResolver, false)
            val accessToken = iAccount.getOauth2accesstoken(contentResolver)
            val credentials = BearerTokenCredentials(accessToken!!)
            service.credentials = credentials
            localUrl = "https://outlook.office365.com/EWS/Exchange.asmx"
        } else {
            // Credentials if you have them
            val credentials = WebCredentials(userName, accountPassword)
            service.credentials = credentials
        }

        // Use the given URL if there is one.
        if (!StringUtils.isBlank(localUrl)) {
            service.url = URI.create(localUrl)
        } else {

            if (autodiscoverUrls.containsKey(userName)) {
                // Reuse the already discovered url.
                UiUtils.logMessage("Exchange autodiscovery skipped")
                service.url = autodiscoverUrls[userName]
            } else {
                // Get URI from email address if none is stored.
                UiUtils.logMessage("Exchange autodiscovery started")
                ExchangeAutodiscover.autodiscover(service, userName, ::acceptAll)
                // userName must be non-null here, or the assertion throws.
                autodiscoverUrls.put(userName!!, service.url)
                UiUtils.logMessage("Exchange autodiscovery finished")
            }
        }

        return service
    }

    fun <T> runWithService(run: (ExchangeService) -> T): T {
        // The account key is the comma-joined fields, for example "ann,pw,null" when url is null.
        val paramsHash = "${userName},${accountPassword},${url}"
        // Create the ExchangeService for this thread if there is none yet.
        if (threadSession.get() == null) {
            threadSession.set(ExchangeAccount(paramsHash, exchangeService))
        }
        try {
            // Try to reuse the existing service.
            val session = threadSession.get()
            // A different key skips reuse and stores a newly built service for this thread.
            if (session != null && session.account == paramsHash) {
                // The reused service's bearer token is refreshed before each call.
                val accessToken = iAccount.getOauth2accesstoken(contentResolver)
                if (accessToken != null) {
                    iAccount.authenticateOAuth2(contentResolver, false)
                    val accessToken = iAccount.getOauth2accesstoken(contentResolver)
                    session.exchangeService.setCredentials(BearerTokenCredentials(accessToken!!))
                }
                return run(session.exchangeService)
            }
            var exchange = exchangeService
            threadSession.set(ExchangeAccount(paramsHash, exchange))
            return run(exchange)
        } catch (e: ServiceRequestException) {
            // Re-create the ExchangeService and try again, once.
            var exchange = exchangeService
            threadSession.set(ExchangeAccount(paramsHash, exchange))
            return run(exchange)
        }
    }

    /**
     * Skips the per-thread cache and builds a new service each call.
     */
    fun <T> runUncached(run: (ExchangeService) -> T): T {
        return run(exchangeService)
    }

    override fun isSameConnection(other: ExchangeConnection): Boolean {
        // other.password is compared with url because this class exposes url as its password.
        return userName == other.userName && url == other.password
    }
}
