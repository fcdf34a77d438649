/*
 * Runs Client against an EdgeService that binds a system-chosen local port and is stopped after
 * each test. The tests check what reaches that server: published events, presence answers,
 * revocations and reported failures. Each call builds a new Client whose token-id lambda always
 * returns "id". The assertions read the server's recorded events and revoked map, which hold only
 * requests that passed its key and signature checks.
 */
package app.ixtaro.edge.server

import app.ixtaro.edge.stubs.EdgeService
import java.time.Clock
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient

class ServiceTest {
    /**
     * The member lists per channel become the presence answers; port 0 lets the system pick a free
     * port, which address reads back.
     */
    private val service = EdgeService(0, "key", "secret", mapOf("room" to listOf("user-1", "user-2"), "team/red" to listOf("user-3")))

    private fun client(secret: String = "secret") =
        Client.createForTest(ClientOptions("key", secret), service.address, OkHttpClient(), Clock.systemUTC()) { "id" }

    @Serializable
    data class Move(val x: Int)

    @AfterTest
    fun stop() = service.stop()

    @Test
    fun publishSendsTheSignedEvent() = runBlocking {
        /**
         * The PublishOptions id appears as clientEventId in the body; the second publish passes
         * none, so that key is left out rather than set to null.
         */
        client().channels.publish("room", "chat", JsonPrimitive("hi"), PublishOptions("event-1"))
        client().channels.publish("room", "move", Move(3))
        assertEquals(
            listOf(
                """{"channel":"room","eventName":"chat","clientEventId":"event-1","data":"hi"}""",
                """{"channel":"room","eventName":"move","data":{"x":3}}""",
            ),
            service.events.map { it.toString() },
        )
    }

    @Test
    fun presenceReadsTheChannelMembers() = runBlocking {
        assertEquals(PresenceState("room", 2, listOf(PresenceMember("user-1"), PresenceMember("user-2"))), client().channels.presence("room"))
        // The stub matches the channel as one path segment and URL-decodes it, so this passes only
        // if Client encodes the "/" in "team/red".
        assertEquals(PresenceState("team/red", 1, listOf(PresenceMember("user-3"))), client().channels.presence("team/red"))
    }

    @Test
    fun revokeSendsTheTtl() = runBlocking {
        client().auth.revoke("token-1", RevokeTokenOptions(60))
        client().auth.revoke("token-2", RevokeTokenOptions(0))
        // A ttl of 60 is sent unchanged, while a ttl of 0 arrives as 86 400 seconds.
        assertEquals(mapOf("token-1" to 60L, "token-2" to 86_400L), service.revoked)
    }

    @Test
    fun failuresAreReported() = runBlocking {
        // With the wrong secret the stub answers 401, and ServerException carries both that status
        // and the body.
        val failure = assertFailsWith<ServerException> { client("wrong").channels.presence("room") }
        assertEquals(401 to "wrong signature", failure.statusCode to failure.responseBody)
        assertFailsWith<IllegalArgumentException> { client().channels.publish(" ", "chat", JsonNull) }
        assertFailsWith<IllegalArgumentException> { client().channels.publish("room", "", JsonNull) }
        assertFailsWith<IllegalArgumentException> { client().auth.revoke(" ") }
        // The argument checks fail before any request is sent, so nothing is recorded.
        assertEquals(0, service.events.size + service.revoked.size)
    }
}
