package app.ixtaro.edge.server

/**
 * A null or blank tokenId lets the Client create one.
 */
data class SignInRequest(
    val channel: String,
    val permissions: List<String>,
    val userId: String,
    val expiresInSeconds: Long,
    val tokenId: String? = null,
    val channelPatterns: List<String> = emptyList(),
)
