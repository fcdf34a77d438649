/*
 * IOException that also keeps the server's status code and raw response body, so any IOException
 * handler also catches it.
 */
package app.ixtaro.edge.server

import java.io.IOException

class ServerException(
    message: String,
    val statusCode: Int,
    val responseBody: String,
) : IOException(message)
