/*
 * Bundles the app key and secret that a client is configured with.
 */
package app.ixtaro.edge.server

data class ClientOptions(
    val appKey: String,
    val appSecret: String,
)
