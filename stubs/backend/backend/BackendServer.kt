// Stand-in for the app's own backend (a game's server, not rebuilt here): an HTTPS server on
// 127.0.0.1:443 for the names in the hosts file beside it. It answers AppAd/initialize with the ad
// configuration in ad-config.json (a test may replace it), answers the POSTs the app makes with 200
// and keeps what it received, and answers anything else with 404. Its key is made at build time
// (build/android.sh) next to the trust store that surefire's argLine names.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object BackendServer {
    class Received(val path: String, val body: String, val cookie: String?)

    private val posts = setOf(
        "/api2/AppAd/setAdvertisingId",
        "/api2/Firebase/Token",
        "/api2/FailureReport/BulkLog",
        "/NotificationStatus/MarkAsShown",
    )

    val received = CopyOnWriteArrayList<Received>()
    var adConfiguration: String = BackendServer::class.java.getResource("/ad-config.json")!!.readText()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        // The default provider: under Robolectric that is Conscrypt, as on the client side.
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { handle(it) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = when {
                exchange.requestMethod == "GET" && path == "/api2/AppAd/initialize" -> """{"success":true,"data":$adConfiguration}"""
                exchange.requestMethod == "POST" && path in posts -> {
                    received += Received(path, body, exchange.requestHeaders.getFirst("Cookie"))
                    "{}"
                }
                else -> null
            }
            val bytes = (answer ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }
}
