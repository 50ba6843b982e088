// Stand-in for the site's backend device endpoints (POST /api/v1/devices, DELETE /api/v1/devices?token=) on loopback.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the device tokens registered by a caller whose Cookie header carries JSESSIONID=[sessionId]
 * and whose [csrfHeader] carries [csrfToken]; any other call gets 403.
 */
class DeviceBackend(private val sessionId: String, private val csrfHeader: String, private val csrfToken: String) {
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL for the app's `app.base_url` setting. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/v1/devices", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val session = headers.getFirst("Cookie").orEmpty().split(';').any { it.trim() == "JSESSIONID=$sessionId" }
        val status = when {
            !session || headers.getFirst(csrfHeader) != csrfToken -> 403
            exchange.requestMethod == "POST" -> {
                tokens += JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("token")
                201
            }
            exchange.requestMethod == "DELETE" -> {
                val token = exchange.requestURI.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("token=") }?.let { URLDecoder.decode(it.substring(6), "UTF-8") }
                if (token != null && tokens.remove(token)) 204 else 404
            }
            else -> 405
        }
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }
}
