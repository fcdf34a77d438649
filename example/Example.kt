// The library's one short example, run against the stand-in for the hosted service (see README.md).
package app.ixtaro.edge.example

import app.ixtaro.edge.server.Client
import app.ixtaro.edge.server.ClientOptions
import app.ixtaro.edge.server.SignInRequest
import app.ixtaro.edge.server.publish
import java.time.Clock
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * Serializable so that publish can turn it into the event data, here {"x":1,"y":2}.
 */
@Serializable
data class Move(val x: Int, val y: Int)

/** SERVICE_ADDRESS APP_KEY APP_SECRET */
suspend fun main(args: Array<String>) {
    /**
     * Needs at least three arguments, or the destructuring throws; any further arguments are
     * ignored.
     */
    val (serviceAddress, appKey, appSecret) = args
    /**
     * The lambda supplies token ids; it is used here because the sign-in request gives none.
     */
    val client = Client.createForTest(ClientOptions(appKey, appSecret), serviceAddress, OkHttpClient(), Clock.systemUTC()) { UUID.randomUUID().toString() }
    /**
     * The token expires 3600 seconds after the system clock's current time.
     */
    val signedIn = client.auth.signIn(SignInRequest("room", listOf("publish", "presence"), "user-1", expiresInSeconds = 3600))
    println(signedIn)
    client.channels.publish("room", "chat", buildJsonObject { put("text", "hello") })
    client.channels.publish("room", "move", Move(1, 2))
    println(client.channels.presence("room"))
    client.auth.revoke(signedIn.tokenId)
}
