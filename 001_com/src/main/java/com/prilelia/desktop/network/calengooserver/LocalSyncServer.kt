/*
 * Runs a local HTTPS sync server that is switched on and off through the enabled property, which
 * setAccounts derives from the visible LOCAL_SYNC calendar and task accounts. Turning it on
 * announces the templates and calendars URLs through BroadcastDiscovery, builds a fresh
 * self-signed RSA certificate into an in-memory keystore, starts an HttpsServer with it and then
 * attaches list listeners. registerAccountContexts clears and re-adds one authenticated context
 * per visible local-sync account, and the listeners rerun it on any change to either account list.
 * Turning it off detaches the listeners, stops discovery and the server, and drops the holder.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.json.PrileLiaServerParameters
import com.prilelia.desktop.network.calengooserver.calendars.SyncHttpHandler
import com.prilelia.desktop.network.calengooserver.tasks.TasksSyncHandler
import com.prilelia.desktop.network.calengooserver.templates.TemplatesSyncHandler
import com.prilelia.desktop.network.discovery.BroadcastDiscovery
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.util.Date
import javafx.collections.ListChangeListener
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import sun.security.x509.AlgorithmId
import sun.security.x509.CertificateAlgorithmId
import sun.security.x509.CertificateSerialNumber
import sun.security.x509.CertificateValidity
import sun.security.x509.CertificateVersion
import sun.security.x509.CertificateX509Key
import sun.security.x509.X500Name
import sun.security.x509.X509CertImpl
import sun.security.x509.X509CertInfo

class LocalSyncServer(private val programSettings: LayoutContext) {

    @JvmField
    var port: Int = 48573

    private var localServer: BroadcastDiscovery? = null
    private var serverHolder: HttpsServerHolder? = null
    /**
     * Both listeners are kept as fields so the same instances can be removed again when the server
     * is disabled.
     */
    private val accountsListener = ListChangeListener<Any?> { obj -> onAccountsChanged(obj) }
    private val tasksListener = ListChangeListener<Any?> { obj -> onTasksChanged(obj) }

    var enabled: Boolean = false
        set(value) {
            // Work happens only on a real change, so repeated setAccounts calls with the same
            // outcome neither restart the server nor add the listeners twice.
            if (field != value) {
                field = value
                if (field) {
                    try {
                        val objectMapper = ObjectMapper()
                        val localServer = BroadcastDiscovery(48573)
                        val port = Controller.localSyncServer!!.port
                        localServer.broadcast(objectMapper.writeValueAsString(PrileLiaServerParameters(1, "https://ip:" + port + "/templates")))
                        localServer.broadcast(objectMapper.writeValueAsString(PrileLiaServerParameters(1, "https://ip:" + port + "/calendars")))
                        this.localServer = localServer
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        val serverHolder = HttpsServerHolder()
                        var server: HttpsServer?
                        val serverCallback: ServerCallback = EmptyServerCallback()
                        try {
                            val socketAddress = InetSocketAddress(port)
                            // Binds all local addresses on port; a backlog of 0 lets the system
                            // choose its default.
                            server = HttpsServer.create(socketAddress, 0)
                            val sslContext = SSLContext.getInstance("TLS")

                            // initialise the keystore
                            val password = "entrypass".toCharArray()       // Password for the generated certificate
                            val keyStore = KeyStore.getInstance("JKS")

                            // Create a self-signed certificate
                            val algo = "RSA"
                            val algoSignature = "SHA256withRSA"
                            val certName = "CN=localhost, OU=None, O=None L=None, C=None"
                            val keypairGenerator = KeyPairGenerator.getInstance(algo)
                            // A new 2048-bit key pair and certificate are made every time the
                            // server is enabled, so clients see a different certificate after each
                            // restart.
                            keypairGenerator.initialize(2048)
                            val keyPair = keypairGenerator.generateKeyPair()
                            val privateKey = keyPair.private
                            val publicKey = keyPair.public

                            // Certificate info
                            val certInfo = X509CertInfo()
                            val from = Date()
                            // 86400000 ms is one day, so the certificate is valid for 10 * 1080 =
                            // 10800 days from now.
                            val to = Date(from.time + 10 * 86400000L * 1080L)
                            val interval = CertificateValidity(from, to)
                            // Random non-negative serial number in the range 0 to 2^64 - 1.
                            val sn = BigInteger(64, SecureRandom())
                            val owner = X500Name(certName)

                            certInfo[X509CertInfo.VALIDITY] = interval
                            certInfo[X509CertInfo.SERIAL_NUMBER] = CertificateSerialNumber(sn)
                            certInfo[X509CertInfo.SUBJECT] = owner
                            // Issuer equal to subject, together with signing by its own private
                            // key, makes the certificate self-signed.
                            certInfo[X509CertInfo.ISSUER] = owner
                            certInfo[X509CertInfo.KEY] = CertificateX509Key(publicKey)
                            certInfo[X509CertInfo.VERSION] = CertificateVersion(CertificateVersion.V3)
                            var algorithm = AlgorithmId.get(algoSignature)
                            certInfo[X509CertInfo.ALGORITHM_ID] = CertificateAlgorithmId(algorithm)

                            // Create certificate and sign it
                            var cert = X509CertImpl(certInfo)
                            cert.sign(privateKey, algoSignature)

                            // Reset the algorithm ID to the one used for signing and sign the certificate again
                            algorithm = cert.get(X509CertImpl.SIG_ALG) as AlgorithmId
                            certInfo[CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM] = algorithm
                            cert = X509CertImpl(certInfo)
                            cert.sign(privateKey, algoSignature)

                            // store away the key
                            keyStore.load(null, null)
                            // The entry password has to match the one passed to keyFactory.init
                            // below, otherwise the key manager cannot recover the private key.
                            keyStore.setKeyEntry("sample.alias", keyPair.private, charArrayOf('e', 'n', 't', 'r', 'y', 'p', 'a', 's', 's'), arrayOf<Certificate>(cert))

                            // init the key manager factory
                            val keyFactory = KeyManagerFactory.getInstance("SunX509")
                            keyFactory.init(keyStore, password)

                            // init the trust manager factory
                            val trustFactory = TrustManagerFactory.getInstance("SunX509")
                            // Built from the same keystore, the trust managers trust only the
                            // generated certificate.
                            trustFactory.init(keyStore)

                            // init the SSL context
                            sslContext.init(keyFactory.keyManagers, trustFactory.trustManagers, null)

                            // configure https server
                            server.httpsConfigurator = SslConfigurator(sslContext)
                            // The callback sees the server after TLS is configured but before it
                            // starts.
                            serverCallback.onServerCreated(server)

                            // use the default executor
                            server.executor = null
                            // The executor must be set before start() is called.
                            server.start()
                            // Reached only when creation succeeded; on failure the holder is still
                            // stored below with no server and the listeners are still added.
                            serverHolder.server = server
                        } catch (ex: Exception) {
                            println("Failed to create HTTPS server on port " + port + " of localhost")
                            ex.printStackTrace()
                        }
                        // The holder is stored before registerAccountContexts runs, since that
                        // method dereferences serverHolder with !!.
                        this.serverHolder = serverHolder
                        programSettings.calendarData.accounts.addListener(accountsListener)
                        programSettings.calendarData.networkService.accounts.items.addListener(tasksListener)
                        registerAccountContexts()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    programSettings.calendarData.accounts.removeListener(accountsListener)
                    programSettings.calendarData.networkService.accounts.items.removeListener(tasksListener)
                    localServer?.stopListening()
                    localServer = null
                    // stop(3) waits up to three seconds for open exchanges to finish before
                    // closing the server.
                    serverHolder?.server?.stop(3)
                    serverHolder?.server = null
                    serverHolder = null
                }
            }
        }

    /** Runs the server while a visible account is synced over the local network. */
    fun setAccounts(accounts: List<Account>) {
        // True when at least one visible LOCAL_SYNC account exists in either list; e.g. one hidden
        // calendar account plus one visible local-sync task account still enables the server.
        enabled = accounts.any { it.accountType == Account.AccountType.LOCAL_SYNC && it.isVisible } ||
            programSettings.calendarData.networkService.accounts.items.any { it.accountType == TasksAccount.TasksAccountType.LOCAL_SYNC && it.isVisible }
    }

    /**
     * Rebuilds every context from scratch rather than applying the list change, so it serves both
     * startup and both listeners.
     */
    private fun registerAccountContexts() {
        // Remove all old contexts:
        serverHolder!!
            .contexts
            .toList()
            .forEach {
                serverHolder!!.server!!.removeContext(it)
                serverHolder!!.contexts.remove(it)
            }

        // Add all accounts that have local sync:
        val accounts = programSettings.calendarData.accounts
            .filter {
                it.accountType == Account.AccountType.LOCAL_SYNC && it.isVisible
            }
        accounts.forEach { account ->
            val context = "/account${account.pk}"
            val cContext = serverHolder!!.addContext(context, SyncHttpHandler(programSettings, account))
            cContext.authenticator = AccountPasswordProvider(account)
        }

        // The addresses the discovery announces, for the first of them:
        accounts.firstOrNull()?.let { account ->
            serverHolder!!.addContext("/calendars", SyncHttpHandler(programSettings, account)).authenticator = AccountPasswordProvider(account)
            serverHolder!!.addContext("/templates", TemplatesSyncHandler(programSettings)).authenticator = AccountPasswordProvider(account)
        }

        programSettings.calendarData.networkService.accounts.items
            .filter {
                it.accountType == TasksAccount.TasksAccountType.LOCAL_SYNC && it.isVisible
            }
            .forEach { account ->
                val context = "/taskaccount${account.pk}"
                val cContext = serverHolder!!.addContext(context, TasksSyncHandler(programSettings, account))
                cContext.authenticator = TasksAccountAuthenticator(account)
            }
    }

    /**
     * The change details are ignored; any edit to the calendar accounts rebuilds all contexts.
     */
    private fun onAccountsChanged(change: ListChangeListener.Change<out Any?>) {
            registerAccountContexts()
        }

    private fun onTasksChanged(change: ListChangeListener.Change<out Any?>) {
        registerAccountContexts()
    }
}
