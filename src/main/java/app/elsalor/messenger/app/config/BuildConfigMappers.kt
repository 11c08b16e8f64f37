package app.elsalor.messenger.app.config

import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.core.common.model.AppEnvironment

/**
 * System property naming the server this run talks to (for example `http://10.0.2.2:8080`); unset,
 * the built-in URLs are used.
 */
internal const val SERVER_URL_PROPERTY = "elsalor.server"

/** The server set by [SERVER_URL_PROPERTY], without a trailing slash, or null. */
internal fun serverOverride(): String? =
    System.getProperty(SERVER_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

/**
 * System property naming the environment (the build flavor) this run uses, for example `dev`; unset,
 * [BuildConfig.ENVIRONMENT_NAME] is used.
 */
internal const val ENVIRONMENT_PROPERTY = "elsalor.environment"

/**
 * Returns the same values on every call. Debug build with local session bootstrap allowed.
 */
internal fun buildAppEnvironment(): AppEnvironment {
    val server = serverOverride()
    return AppEnvironment(
        name = System.getProperty(ENVIRONMENT_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: BuildConfig.ENVIRONMENT_NAME,
        applicationId = "app.elsalor.messenger.native",
        apiBaseUrl = server?.let { "$it/api" } ?: "https://messenger.example/api",
        socketBaseUrl = server?.let { "${it.replaceFirst("http", "ws")}/socket.io" }
            ?: "wss://messenger.example/socket.io",
        isDebug = true,
        enablePush = BuildConfig.ENABLE_PUSH,
        enableCalls = BuildConfig.ENABLE_CALLS,
    )
}
