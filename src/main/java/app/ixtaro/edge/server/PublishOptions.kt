/*
 * Optional publish settings, where the client event id stays null unless set.
 */
package app.ixtaro.edge.server

data class PublishOptions(
    val clientEventId: String? = null,
)
