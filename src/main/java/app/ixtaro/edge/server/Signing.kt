/*
 * Builds HMAC-SHA256 signatures from the app secret: compact JWTs for channel sign-in tokens, and
 * lowercase hex signatures for app requests. Every public function ends in the private hmac, which
 * creates a new Mac for each call, so the object keeps no state that changes between calls.
 * EdgeService recomputes request signatures with these same functions.
 */
package app.ixtaro.edge.server

import java.time.Instant
import java.util.Base64
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** HMAC-SHA256 signatures keyed with the app secret. */
internal object Signing {
    /**
     * Uses the URL-safe alphabet without '=' padding, as JWT segments do.
     */
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    /** A compact HS256 JWT whose payload carries every value given, expiresAt as exp in epoch seconds. */
    fun signChannelToken(
        appKey: String,
        channel: String,
        channelPatterns: List<String>,
        expiresAt: Instant,
        permissions: List<String>,
        tokenId: String,
        userId: String,
        appSecret: String,
    ): String {
        val header = buildJsonObject {
            put("alg", "HS256")
            put("typ", "JWT")
        }
        // buildJsonObject keeps insertion order, so this key order fixes the serialized payload
        // and therefore the signature; SignInTest compares the exact string.
        val payload = buildJsonObject {
            put("appKey", appKey)
            put("channel", channel)
            putJsonArray("channelPatterns") { channelPatterns.forEach { add(it) } }
            // epochSecond floors, so any sub-second part of expiresAt is dropped: 12:00:00.9 gives
            // the same exp as 12:00:00.
            put("exp", expiresAt.epochSecond)
            putJsonArray("permissions") { permissions.forEach { add(it) } }
            put("tokenId", tokenId)
            put("userId", userId)
        }
        // Header and payload are each written as compact JSON, turned into UTF-8 bytes and
        // base64url-encoded, then joined with a dot; the MAC covers that joined text.
        val unsigned = listOf(header, payload).joinToString(".") { base64Url.encodeToString(it.toString().toByteArray()) }
        return unsigned + "." + base64Url.encodeToString(hmac(unsigned, appSecret))
    }

    /**
     * Gives the lowercase hex of the MAC over the raw body; EdgeService checks publish requests
     * this way.
     */
    fun signAppRequest(body: String, appSecret: String): String =
        HexFormat.of().formatHex(hmac(body, appSecret))

    /** Signs method, path and body (empty when null), joined by newlines. */
    fun signAppPathRequest(method: String, path: String, body: String?, appSecret: String): String =
        signAppRequest("$method\n$path\n${body.orEmpty()}", appSecret)

    /**
     * A Mac carries state between init and doFinal, so each call gets its own instance; the secret
     * and the text both become UTF-8 bytes.
     */
    private fun hmac(text: String, appSecret: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(appSecret.toByteArray(), "HmacSHA256"))
            doFinal(text.toByteArray())
        }
}
