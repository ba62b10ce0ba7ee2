// The stand-ins' one server: plain HTTP on a free port for tests that point the app's
// ConnectionSettings at it, or HTTPS on 127.0.0.1:443 for the app's own host names, which a hosts
// file maps to this machine. Each request goes to the stand-in of its Host header.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Provider
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer(
    val backend: BackendStandIn = BackendStandIn(),
    val directory: PodcastDirectoryStandIn = PodcastDirectoryStandIn(),
) {
    private var server: HttpServer? = null

    /** Starts serving on 127.0.0.1; with [ssl] it speaks HTTPS. Returns the port. */
    fun start(port: Int = 0, ssl: SSLContext? = null): Int {
        val address = InetSocketAddress("127.0.0.1", port)
        val created = if (ssl == null) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
        }
        created.createContext("/") { exchange -> respond(exchange) }
        created.start()
        server = created
        return created.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = exchange.requestURI.rawPath
            if (host in setOf("api.reader.example", "localhost", "127.0.0.1")) {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                backend.handle(exchange.requestMethod, path, query, token, exchange.requestBody.readBytes().decodeToString())
            } else {
                directory.handle(host, path, query)
            }
        } catch (error: Exception) {
            Reply(500, (error.message ?: "Server error").encodeToByteArray(), "text/plain")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    companion object {
        private var shared: StandInServer? = null

        /**
         * The HTTPS server on 127.0.0.1:443 with the certificate that the build made
         * (-Dstandin.keystore). Inside the Robolectric JVM its TLS must come from Conscrypt.
         * A port already taken by an earlier start in this JVM is left serving.
         */
        @Synchronized
        fun startHttps(provider: Provider? = null): StandInServer? {
            shared?.let { return it }
            val keystore = File(System.getProperty("standin.keystore", "target/standin/keystore.p12"))
            val password = System.getProperty("standin.password", "changeit").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            val context = (if (provider == null) SSLContext.getInstance("TLS") else SSLContext.getInstance("TLS", provider))
                .apply { init(managers.keyManagers, null, null) }
            return try {
                StandInServer().also { it.start(443, context); shared = it }
            } catch (_: BindException) {
                null
            }
        }
    }
}
