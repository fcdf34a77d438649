package app.ixtaro.edge.server

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.JsonElement

/** API de canales del servidor. */
public class ChannelsApi(
    private val client: Client,
) {
    /**
     * Publica el evento [eventName] con [data] en [channel].
     */
    public suspend fun publish(
        channel: String,
        eventName: String,
        data: JsonElement,
        options: PublishOptions = PublishOptions(),
    ): Unit = client.publish(channel, eventName, data, options)

    /** Igual que [publish] pero serializa [data] con [serializer]. */
    public suspend fun <T> publish(
        channel: String,
        eventName: String,
        data: T,
        serializer: SerializationStrategy<T>,
        options: PublishOptions = PublishOptions(),
    ): Unit = publish(channel, eventName, client.encode(data, serializer), options)

    /**
     * Estado de presencia de un canal.
     */
    public suspend fun presence(channel: String): PresenceState =
        client.presence(channel)
}
