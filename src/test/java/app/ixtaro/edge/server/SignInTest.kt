/*
 * Checks signIn without a reachable server, using a fixed clock and a token-id lambda that always
 * returns "made-id", so the expiry, the id and the token payload are all predictable. The test
 * decodes the JWT payload and compares its exact JSON, shows that the signature depends on the
 * secret, and checks that missing values are rejected.
 */
package app.ixtaro.edge.server

import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import okhttp3.OkHttpClient

class SignInTest {
    private fun client(secret: String = "secret") = Client.createForTest(
        ClientOptions("key", secret), "http://127.0.0.1:1", OkHttpClient(),
        Clock.fixed(Instant.parse("2026-01-01T12:00:00Z"), ZoneOffset.UTC), { "made-id" },
    )

    /**
     * A blank tokenId counts as missing, so the lambda's "made-id" is used.
     */
    private val request = SignInRequest("room", listOf("publish"), "user-1", 3600, tokenId = " ")

    @Test
    fun signInSignsATokenForTheUser() {
        val result = client().auth.signIn(request)
        // expiresAt is the fixed instant plus 3600 seconds; the payload's exp 1767272400 is that
        // same instant in epoch seconds.
        assertEquals(SignInResult("key", "room", "2026-01-01T13:00:00Z", result.token, "made-id"), result)
        val (_, payload, signature) = result.token.split(".")
        assertEquals(
            """{"appKey":"key","channel":"room","channelPatterns":[],"exp":1767272400,""" +
                """"permissions":["publish"],"tokenId":"made-id","userId":"user-1"}""",
            String(Base64.getUrlDecoder().decode(payload)),
        )
        // Only the secret differs, so a different third segment shows that the signature is keyed
        // on it.
        assertNotEquals(signature, client("other").auth.signIn(request).token.split(".")[2])
    }

    @Test
    fun signInAndClientRejectMissingValues() {
        listOf(
            request.copy(channel = " "),
            request.copy(permissions = emptyList()),
            request.copy(userId = ""),
            request.copy(expiresInSeconds = 0),
        ).forEach { assertFailsWith<IllegalArgumentException> { client().auth.signIn(it) } }
        // A blank app key or an empty secret fails in the Client constructor itself.
        assertFailsWith<IllegalArgumentException> { Client(ClientOptions(" ", "secret")) }
        assertFailsWith<IllegalArgumentException> { Client(ClientOptions("key", "")) }
    }
}
