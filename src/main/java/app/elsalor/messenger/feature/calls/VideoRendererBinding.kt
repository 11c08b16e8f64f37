package app.elsalor.messenger.feature.calls

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.video.VideoSinkVisibility
import livekit.org.webrtc.VideoSink

/**
 * Binds one LiveKit [VideoTrack] to a [TextureViewRenderer].
 *
 * The track is attached only while the binding is open, the view is attached
 * and the bound lifecycle is at least STARTED; otherwise it is detached.
 */
class VideoRendererBinding(
    private val renderer: TextureViewRenderer,
    // Used only for remote tracks.
    private val visibility: VideoSinkVisibility? = null,
) {
    private var closed = false

    // "Is there a surface for this to go onto".
    private var attached = false

    // What the caller asked to show.
    private var desiredTrack: VideoTrack? = null
    private var attachedTrack: VideoTrack? = null
    private var lifecycle: Lifecycle? = null

    /**
     * Every lifecycle event reruns reconcile. Dropping below STARTED detaches the track, and
     * returning re-attaches it.
     */
    private val observer = LifecycleEventObserver { _, _ -> reconcile() }

    // --- The caller's side: which track this is, which lifecycle this is on. -----

    fun bind(track: VideoTrack?, lifecycle: Lifecycle) {
        // Ignored after close, so no observer is added after the renderer is released.
        if (closed) return
        desiredTrack = track

        // Compared by identity, so rebinding on the same lifecycle keeps a single observer.
        if (this.lifecycle !== lifecycle) {
            // Stop observing the previous lifecycle before observing the new one.
            this.lifecycle?.removeObserver(observer)
            this.lifecycle = lifecycle
            lifecycle.addObserver(observer)
        }

        reconcile()
    }

    /** Whether [track] is the one currently attached to the renderer. */
    fun isRendering(track: VideoTrack): Boolean =
        !closed && attachedTrack === track

    // --- Compose's side: is there a surface at all. ------------------------------

    fun setAttached(value: Boolean) {
        attached = value
        reconcile()
    }

    // --- The engine. -------------------------------------------------------------

    private fun reconcile() {
        val lifecycle = lifecycle
        val running = !closed && attached &&
            lifecycle != null && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

        val desired = if (running) desiredTrack else null
        val applied = attachedTrack
        // Same track already attached, or both null. Returning early avoids clearing the image on
        // every rebind.
        if (applied === desired) return

        // Detach the one we put there, not desiredTrack.
        attachedTrack = null
        if (applied != null) {
            try {
                applied.removeRenderer(renderer)
            } catch (error: Exception) {
                // The track can have been disposed already.
                Log.w("WebRtcVideoView", "Renderer detach after track disposal", error)
            }
        }

        // Keeps the last frame of the old track from showing while the new one starts or when
        // nothing is attached.
        renderer.clearImage()

        if (desired != null) {
            val visibility = visibility
            // The visibility-aware overload applies only to remote tracks. Local tracks, or a
            // missing visibility, use the plain overload.
            if (desired is RemoteVideoTrack && visibility != null) {
                desired.addRenderer(renderer, visibility)
            } else {
                desired.addRenderer(renderer)
            }
            // Set only after addRenderer returns. If it throws, attachedTrack stays null.
            attachedTrack = desired
        }
    }

    /** Idempotent: detaches the track and releases the renderer once. */
    fun close() {
        if (closed) return
        closed = true

        lifecycle?.removeObserver(observer)
        lifecycle = null
        desiredTrack = null

        // Release the renderer even if detaching throws.
        try {
            // closed is already true here, so reconcile computes null and detaches the current
            // track.
            reconcile()
        } finally {
            renderer.release()
        }
    }
}
