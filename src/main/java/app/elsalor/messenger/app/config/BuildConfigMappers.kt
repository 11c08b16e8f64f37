package app.elsalor.messenger.app.config

import app.elsalor.messenger.core.common.model.AppEnvironment

/**
 * Returns fixed values on every call. Debug build with local session bootstrap allowed.
 */
internal fun buildAppEnvironment(): AppEnvironment = AppEnvironment(
    releaseChannel = "prod",
    applicationId = "app.elsalor.messenger.native",
    apiBaseUrl = "https://messenger.example/api",
    realtimeUrl = "wss://messenger.example/socket.io",
    isBackgroundRuntimeEnabled = false,
    isDebugBuild = true,
    allowLocalSessionBootstrap = true
)
