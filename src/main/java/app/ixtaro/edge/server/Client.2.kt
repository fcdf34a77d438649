package app.ixtaro.edge.server

import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType

private const val HOSTED_SERVICE_ENDPOINT = "https://realtime.example"
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Reified T lets the serializer be resolved at the call site, so callers pass plain data without
 * naming a serializer.
 */
suspend inline fun <reified T> ChannelsApi.publish(
    channel: String,
    eventName: String,
    data: T,
    options: PublishOptions = PublishOptions(),
) {
    publish(channel, eventName, data, serializer<T>(), options)
}
