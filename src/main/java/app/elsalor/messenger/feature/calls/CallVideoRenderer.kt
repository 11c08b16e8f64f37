/*
 * Tracks the registered texture views and takes a preview bitmap of a video track from the first
 * view that can supply one. It also carries hooks for a track's published dimensions and for
 * renderer setup.
 */
package app.elsalor.messenger.feature.calls

import android.graphics.Bitmap
import android.os.Looper
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

class CallVideoRenderer internal constructor(
    internal val publishedDimensions: (VideoTrack) -> Track.Dimensions? = { null },
    internal val initialize: (TextureViewRenderer) -> Unit,
) {
    // A linked set keeps registration order, so earlier views are tried first, and registering a
    // view twice adds it only once.
    private val views = linkedSetOf<CallVideoTextureView>()

    internal fun register(view: CallVideoTextureView) {
        views += view
    }

    internal fun unregister(view: CallVideoTextureView) {
        views -= view
    }

    internal fun capturePreview(track: VideoTrack?): Bitmap? {
        // Returns null off the main thread, without touching any view.
        if (track == null || Looper.myLooper() != Looper.getMainLooper()) return null

        return views.firstNotNullOfOrNull { view -> view.capturePreview(track) }
    }
}
