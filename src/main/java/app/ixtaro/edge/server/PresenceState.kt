/*
 * Serializable presence snapshot for one channel, with a count and the member list.
 */
package app.ixtaro.edge.server

import kotlinx.serialization.Serializable

@Serializable
data class PresenceState(
    val channel: String,
    val count: Int,
    val members: List<PresenceMember>,
)
