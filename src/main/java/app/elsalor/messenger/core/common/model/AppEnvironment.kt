/*
 * Holds one environment's app id, API and socket URLs, and its debug, push and call flags.
 */
package app.elsalor.messenger.core.common.model

data class AppEnvironment(
    val name: String,
    val applicationId: String,
    val apiBaseUrl: String,
    val socketBaseUrl: String,
    val isDebug: Boolean,
    val enablePush: Boolean,
    val enableCalls: Boolean,
)
