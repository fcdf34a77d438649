/*
 * Client validates app credentials, signs channel tokens locally and sends signed JSON requests to
 * an edge service. The AuthApi and ChannelsApi objects each receive this client. signIn makes no
 * network call: it takes its expiry from the injected clock and signs a token through Signing.
 * publish, presence and revoke build a path and body, sign them with the app secret and pass them
 * to execute, which runs the HTTP call on the IO dispatcher. The clock and id generator are
 * injected so that createForTest can fix time and token ids.
 */
package app.ixtaro.edge.server

import java.net.URLEncoder
import java.time.Clock
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val HOSTED_SERVICE_ENDPOINT = "https://realtime.example"
/**
 * Content type for every POST body sent by execute.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

public class Client internal constructor(
    private val options: ClientOptions,
    private val serviceEndpoint: String,
    private val httpClient: OkHttpClient,
    private val json: Json,
    private val clock: Clock,
    private val createId: () -> String,
) {
    public constructor(options: ClientOptions, httpClient: OkHttpClient = OkHttpClient()) : this(
        options,
        hostedServiceEndpoint,
        httpClient,
        Json {
            // Writes properties that hold default values, omits null properties and ignores extra
            // response fields when decoding PresenceState.
            encodeDefaults = true
            explicitNulls = false
            ignoreUnknownKeys = true
        },
        Clock.systemUTC(),
        { UUID.randomUUID().toString() },
    )

    // Init blocks and properties run in declaration order, so blank credentials fail before auth
    // and channels are built.
    init {
        require(options.appKey.isNotBlank()) { "appKey is required" }
        require(options.appSecret.isNotBlank()) { "appSecret is required" }
    }

    public val auth: AuthApi = AuthApi(this)
    public val channels: ChannelsApi = ChannelsApi(this)

    // Worked example: a clock reading of T and expiresInSeconds 3600 give expiresAt T plus one
    // hour, which is returned as an ISO-8601 string and signed into the token.
    internal fun signIn(request: SignInRequest): SignInResult {
        require(request.channel.isNotBlank()) { "channel is required" }
        require(request.permissions.isNotEmpty()) { "permissions are required" }
        require(request.userId.isNotBlank()) { "userId is required" }
        require(request.expiresInSeconds > 0) { "expiresInSeconds must be greater than zero" }
        // A null or blank tokenId is replaced by createId(), so the result always carries the id
        // that was signed.
        val tokenId = request.tokenId?.takeIf(String::isNotBlank) ?: createId()
        val expiresAt = Instant.now(clock).plusSeconds(request.expiresInSeconds)
        return SignInResult(
            appKey = options.appKey,
            channel = request.channel,
            expiresAt = expiresAt.toString(),
            token = Signing.signChannelToken(
                appKey = options.appKey,
                channel = request.channel,
                channelPatterns = request.channelPatterns,
                expiresAt = expiresAt,
                permissions = request.permissions,
                tokenId = tokenId,
                userId = request.userId,
                appSecret = options.appSecret,
            ),
            tokenId = tokenId,
        )
    }

    internal suspend fun publish(
        channel: String,
        eventName: String,
        data: JsonElement,
        options: PublishOptions,
    ) {
        require(channel.isNotBlank()) { "channel is required" }
        require(eventName.isNotBlank()) { "eventName is required" }
        // The exact string that is signed is also the string sent, so the signature matches the
        // bytes the server receives; clientEventId is left out when null.
        val body = json.encodeToString(JsonElement.serializer(), buildJsonObject {
            put("channel", channel)
            put("eventName", eventName)
            options.clientEventId?.let { put("clientEventId", it) }
            put("data", data)
        })
        execute("POST", "/apps/${this.options.appKey}/events", body, Signing.signAppRequest(body, this.options.appSecret), "Edge publish failed")
    }

    internal suspend fun presence(channel: String): PresenceState {
        require(channel.isNotBlank()) { "channel is required" }
        // URLEncoder does form encoding and turns spaces into "+", which is swapped for "%20" to
        // suit a path; for example "room a/b" becomes "room%20a%2Fb".
        val path = "/apps/${options.appKey}/channels/${URLEncoder.encode(channel, Charsets.UTF_8).replace("+", "%20")}/presence"
        // GET requests are signed over method and path with no body.
        val responseBody = execute("GET", path, signature = Signing.signAppPathRequest("GET", path, null, options.appSecret), errorMessage = "Edge presence failed")
        return json.decodeFromString(PresenceState.serializer(), responseBody)
    }

    internal suspend fun revoke(tokenId: String, options: RevokeTokenOptions) {
        require(tokenId.isNotBlank()) { "tokenId is required" }
        val body = json.encodeToString(JsonElement.serializer(), buildJsonObject {
            // A ttlSeconds of zero or below falls back to 86,400 seconds, one day.
            put("ttlSeconds", options.ttlSeconds.takeIf { it > 0 } ?: 86_400L)
        })
        val path = "/apps/${this.options.appKey}/tokens/$tokenId/revoke"
        execute("POST", path, body, Signing.signAppPathRequest("POST", path, body, this.options.appSecret), "Edge token revocation failed")
    }

    // Turns typed data into a JsonElement with the client's Json settings, so payloads keep the
    // same defaults and null handling.
    internal fun <T> encode(data: T, serializer: SerializationStrategy<T>): JsonElement {
        return json.encodeToJsonElement(serializer, data)
    }

    // Sends a signed request on the IO dispatcher and returns the response body, throwing ServerException on a non-2xx status.
    private suspend fun execute(
        method: String,
        path: String,
        bodyText: String? = null,
        signature: String,
        errorMessage: String,
    ): String = withContext(Dispatchers.IO) {
        // A trailing slash on the endpoint is trimmed so that joining it with a path such as
        // "/apps/k/events" gives no double slash.
        val request = Request.Builder()
            .url(serviceEndpoint.trimEnd('/') + path)
            .header("X-App-Key", options.appKey)
            .header("X-Signature", signature)
            .apply {
                // POST needs a body; a null bodyText throws IllegalStateException before any
                // request is made.
                when (method) {
                    "POST" -> post(checkNotNull(bodyText).toRequestBody(JSON_MEDIA_TYPE))
                    "GET" -> get()
                    else -> error("unsupported HTTP method: $method")
                }
            }
            .build()
        // use closes the response; the body is read before the status check so that errors can
        // include it.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                // For example, a 403 with body "denied" gives "Edge publish failed with status
                // 403: denied".
                throw ServerException("$errorMessage with status ${response.code}${if (body.isNotBlank()) ": $body" else ""}", response.code, body)
            }
            body
        }
    }

    public companion object {
        public const val hostedServiceEndpoint: String = "https://edge-service.example"

        /**
         * Uses the same Json settings as the public constructor but takes the endpoint, clock and
         * id generator from the caller.
         */
        public fun createForTest(
            options: ClientOptions,
            serviceEndpoint: String,
            httpClient: OkHttpClient,
            clock: Clock,
            createId: () -> String,
        ): Client = Client(
            options = options,
            serviceEndpoint = serviceEndpoint,
            httpClient = httpClient,
            json = Json {
                encodeDefaults = true
                explicitNulls = false
                ignoreUnknownKeys = true
            },
            clock = clock,
            createId = createId,
        )
    }
}

/**
 * The reified T lets the serializer be resolved at the call site and passed to the ChannelsApi
 * overload that takes an explicit serializer.
 */
suspend inline fun <reified T> ChannelsApi.publish(
    channel: String,
    eventName: String,
    data: T,
    options: PublishOptions = PublishOptions(),
) {
    publish(channel, eventName, data, serializer<T>(), options)
}
