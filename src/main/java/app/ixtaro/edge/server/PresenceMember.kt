/*
 * Serializable record that identifies one presence member by its string id.
 */
package app.ixtaro.edge.server

import kotlinx.serialization.Serializable

@Serializable
data class PresenceMember(
    val id: String,
)
