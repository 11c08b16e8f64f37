package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallInfo

/**
 * Without a room name, falls back to call-<callId>, e.g. call-42.
 */
private suspend fun fetchCallCredentials(controller: CallController, info: CallInfo): LiveKitCredentials = fetchLiveKitToken(
    controller.apiBaseUrl,
    controller.authToken,
    info.roomName ?: "call-${info.callId}",
)
