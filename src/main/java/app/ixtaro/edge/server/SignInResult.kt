package app.ixtaro.edge.server

/**
 * expiresAt is an ISO-8601 instant.
 */
data class SignInResult(
    val appKey: String,
    val channel: String,
    val expiresAt: String,
    val token: String,
    val tokenId: String,
)
