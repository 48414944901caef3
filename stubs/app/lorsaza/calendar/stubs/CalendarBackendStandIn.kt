// Stand-in for the calendar backend (BuildConfig.API_BASE_URL, https://www.calendar-service.example) and the sign-in providers' authorization pages it links to: an HTTPS server on 127.0.0.1:443 that hands each request to CalendarBackendRoutes and keeps its state in CalendarBackendState.
package app.lorsaza.calendar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Usage: `CalendarBackendStandIn().use { it.start(); ... }`, seeding and inspecting through [state].
 * The test JVM maps the backend's host name to 127.0.0.1 and trusts `${net.fixtures}/server.p12`'s
 * certificate (see pom.xml's net.argLine), so the app reaches this server under its real URL.
 */
class CalendarBackendStandIn(
    val state: CalendarBackendState = CalendarBackendState(),
    val port: Int = 443,
    /** How long start() keeps retrying while another test run holds the port. */
    private val bindWait: Duration = Duration.ofSeconds(30),
) : AutoCloseable {
    private val routes = CalendarBackendRoutes(state)
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    fun start(): CalendarBackendStandIn {
        check(server == null) { "Already started." }
        val context = sslContext()
        val deadline = System.nanoTime() + bindWait.toNanos()
        var created: HttpsServer? = null
        while (created == null) {
            created = try {
                HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            } catch (busy: BindException) {
                if (System.nanoTime() > deadline) throw busy
                Thread.sleep(250)
                null
            }
        }
        val pool = Executors.newFixedThreadPool(4) { runnable -> Thread(runnable, "calendar-backend-stand-in").apply { isDaemon = true } }
        created.httpsConfigurator = HttpsConfigurator(context)
        created.createContext("/") { exchange -> serve(exchange) }
        created.executor = pool
        created.start()
        server = created
        executor = pool
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Built from the default providers: under Robolectric Conscrypt comes first, and SunJSSE's own TLS breaks there. */
    private fun sslContext(): SSLContext {
        val dir = File(System.getProperty("net.fixtures") ?: error("-Dnet.fixtures is not set (see pom.xml's net.argLine)."))
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val segments = uri.rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            val raw = exchange.requestBody.readBytes()
            val body = raw.decodeToString()
            val reply = try {
                routes.handle(StandInCall(exchange.requestMethod, segments, query, bearer, body, exchange.requestHeaders.getFirst("Host"), exchange.requestHeaders.getFirst("x-calendar-parent-grant"), raw))
            } catch (error: StandInError) {
                StandInReply(error.status, error.body())
            } catch (error: Exception) {
                StandInReply(500, StandInError(500, "internal", "Stand-in failure: $error").body())
            }
            state.logRequest("${exchange.requestMethod} ${uri.rawPath.trimStart('/')}${uri.rawQuery?.let { "?$it" } ?: ""} -> ${reply.status}")
            val bytes = reply.bytes ?: reply.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }
}
