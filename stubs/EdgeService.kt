// Stands in for the hosted realtime service, which these machines cannot reach: a small HTTP server on
// 127.0.0.1 that answers the three requests Client sends, checking the app key and each signature.
package app.ixtaro.edge.stubs

import app.ixtaro.edge.server.Signing
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class EdgeService(
    port: Int,
    private val appKey: String,
    private val appSecret: String,
    private val members: Map<String, List<String>>,
) {
    val events = CopyOnWriteArrayList<JsonObject>()
    val revoked = ConcurrentHashMap<String, Long>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"
    private val publishPath = Regex("/apps/([^/]+)/events")
    private val presencePath = Regex("/apps/([^/]+)/channels/([^/]+)/presence")
    private val revokePath = Regex("/apps/([^/]+)/tokens/([^/]+)/revoke")

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = respond(exchange)
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange): Pair<Int, String> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes().decodeToString()
        val publish = publishPath.matchEntire(path)?.takeIf { method == "POST" }
        val presence = presencePath.matchEntire(path)?.takeIf { method == "GET" }
        val revoke = revokePath.matchEntire(path)?.takeIf { method == "POST" }
        val match = publish ?: presence ?: revoke ?: return 404 to "not found"
        if (match.groupValues[1] != appKey || exchange.requestHeaders.getFirst("X-App-Key") != appKey) return 401 to "wrong app key"
        val signature = if (publish != null) Signing.signAppRequest(body, appSecret) else Signing.signAppPathRequest(method, path, body, appSecret)
        if (exchange.requestHeaders.getFirst("X-Signature") != signature) return 401 to "wrong signature"
        val id = URLDecoder.decode(match.groupValues.getOrElse(2) { "" }, Charsets.UTF_8)
        return when {
            publish != null -> {
                events += Json.parseToJsonElement(body).jsonObject
                println("event: $body")
                200 to ""
            }
            presence != null -> 200 to buildJsonObject {
                val ids = members[id].orEmpty()
                put("channel", id)
                put("count", ids.size)
                putJsonArray("members") { ids.forEach { addJsonObject { put("id", it) } } }
            }.toString()
            else -> {
                val ttlSeconds = Json.parseToJsonElement(body).jsonObject.getValue("ttlSeconds").jsonPrimitive.long
                revoked[id] = ttlSeconds
                println("revoked: $id for $ttlSeconds s")
                200 to ""
            }
        }
    }
}

/** PORT APP_KEY APP_SECRET [CHANNEL=ID,ID ...] */
fun main(args: Array<String>) {
    val members = args.drop(3).associate { it.substringBefore('=') to it.substringAfter('=').split(',') }
    println("Edge service stand-in on " + EdgeService(args[0].toInt(), args[1], args[2], members).address)
}
