/*
 * Token revocation settings, where ttlSeconds defaults to 24 * 60 * 60 = 86400 seconds, one day.
 */
package app.ixtaro.edge.server

data class RevokeTokenOptions(
    val ttlSeconds: Long = 24 * 60 * 60L,
)
