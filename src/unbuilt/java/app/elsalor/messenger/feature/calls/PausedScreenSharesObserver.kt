/*
 * Collects a session's paused screen shares and refreshes the notices and the picture-call
 * notification on each emission.
 */
package app.elsalor.messenger.feature.calls

private suspend fun GroupCallController.observePausedScreenShares(session: LiveKitSession) {
    session.pausedScreenShares.collect { shares ->
        if (liveKitSession == session) {
            // Passes in the last set of notified keys and stores the set it returns for the next
            // emission.
            notifiedPausedKeys =
                phoneNoticeManager.updateForegroundScreenShares(zone, shares, notifiedPausedKeys)
            updatePictureCallNotification()
        }
    }
}
