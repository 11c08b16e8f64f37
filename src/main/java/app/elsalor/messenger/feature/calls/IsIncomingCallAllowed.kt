package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallState

/**
 * Asks the incoming-call policy whether the caller of [presented] may ring this device.
 */
internal suspend fun CallController.isIncomingCallAllowed(presented: CallState.Incoming) =
    incomingCallAllowed(
        presented.info.remoteUserId,
    )
