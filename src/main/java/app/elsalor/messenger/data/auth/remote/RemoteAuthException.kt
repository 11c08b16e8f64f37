/*
 * Reports an auth failure with a status code; userMessage also becomes the exception message.
 */
package app.elsalor.messenger.data.auth.remote

class RemoteAuthException(
    val statusCode: Int,
    val userMessage: String,
    val requiresUsername: Boolean = false
) : Exception(userMessage)
