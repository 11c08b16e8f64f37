package app.elsalor.messenger.feature.calls

import io.livekit.android.room.Room

/**
 * Runs the screen codec probe for a profile and size, using the room's EGL context.
 */
private class ScreenCodecProbeStep(private val room: Room) {

    suspend operator fun invoke(
        profile: ScreenShareProfile,
        width: Int,
        height: Int,
    ): ScreenCodecSelection {
        // The EGL context is read from the room on each call, so the probe always uses the room's
        // current one.
        val eglBaseContext = room.lkObjects.eglBase.eglBaseContext
        return ScreenCodecProbe.check(profile, width, height, eglBaseContext)
    }
}
