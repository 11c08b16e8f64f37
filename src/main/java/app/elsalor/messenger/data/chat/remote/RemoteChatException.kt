/*
 * An IOException carrying a status code, with userMessage passed on as the exception's message.
 */
package app.elsalor.messenger.data.chat.remote

import java.io.IOException

internal class RemoteChatException(
    val statusCode: Int,
    val userMessage: String,
) : IOException(userMessage)
