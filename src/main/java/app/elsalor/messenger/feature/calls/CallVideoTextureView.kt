/*
 * Shows one call video track in a black FrameLayout through a LiveKit TextureViewRenderer, and
 * reports to the SDK whether the view is visible and what resolution it wants. Construction hands
 * the renderer to the owner, builds the binding and registers this view. bind() stores the track
 * and flags, sets scaling and layout by media source, passes the track to the binding and then
 * signals a visibility change. Attach, layout and visibility callbacks also feed that signal.
 * capturePreview reads a downscaled bitmap, and close() unregisters from the owner and closes the
 * binding.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import app.elsalor.messenger.core.common.model.CallMediaSource
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.video.VideoSinkVisibility
import livekit.org.webrtc.RendererCommon

internal class CallVideoTextureView(
    context: Context,
    private val owner: CallVideoRenderer,
) : FrameLayout(context) {
    private val renderer = TextureViewRenderer(context)
    /**
     * The SDK reads these answers lazily, so they always reflect the current size and flags. A
     * zero-sized or hidden view counts as invisible, and the size only includes the owner's
     * published dimensions when a track is set.
     */
    private val visibility = object : VideoSinkVisibility() {
        override fun isVisible(): Boolean =
            isShown && windowVisibility == View.VISIBLE && width > 0 && height > 0
        override fun size(): Track.Dimensions = requestedVideoSize(
            width,
            height,
            focused,
            smallCamera,
            track?.let { owner.publishedDimensions(it) },
        )
    }
    private val binding: VideoRendererBinding
    private var source: CallMediaSource? = null
    private var track: VideoTrack? = null
    private var focused: Boolean = false
    private var smallCamera: Boolean = false

    // The superclass constructor may report visibility changes before the fields above are set.
    private var visibilityReady = false

    init {
        setBackgroundColor(Color.BLACK)
        owner.initialize(renderer)
        renderer.disableFpsReduction()
        binding = VideoRendererBinding(renderer, visibility)
        owner.register(this)
        addView(renderer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = binding.setAttached(true)
            override fun onViewDetachedFromWindow(v: View) = binding.setAttached(false)
        })
        // Width and height feed both isVisible() and size(), so every layout change must be
        // reported.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> visibility.notifyChanged() }
        visibilityReady = true
    }

    fun bind(
        track: VideoTrack?,
        source: CallMediaSource,
        lifecycle: Lifecycle,
        focused: Boolean = false,
        smallCamera: Boolean = false,
    ) {
        this.track = track
        this.focused = focused
        this.smallCamera = smallCamera
        // Scaling and layout are applied only when the source changes, and the first bind always
        // applies them because source starts null. Camera video fills and crops the tile. Other
        // sources fit whole, centred on the black background.
        if (this.source != source) {
            this.source = source
            val camera = source == CallMediaSource.Camera
            renderer.setScalingType(
                if (camera) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
            )
            renderer.setMirror(false)
            val size = if (camera) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            renderer.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        }
        // The track and flags were stored above, so size() already sees the new values when the
        // SDK reacts to this notification.
        binding.bind(track, lifecycle)
        visibility.notifyChanged()
    }

    override fun onVisibilityChanged(changedView: View, newVisibility: Int) {
        super.onVisibilityChanged(changedView, newVisibility)
        if (visibilityReady) visibility.notifyChanged()
    }

    override fun onWindowVisibilityChanged(newVisibility: Int) {
        super.onWindowVisibilityChanged(newVisibility)
        if (visibilityReady) visibility.notifyChanged()
    }

    fun capturePreview(track: VideoTrack): Bitmap? {
        // Returns null unless the binding is rendering this exact track and the texture exists
        // with a positive size.
        if (!binding.isRendering(track) ||
            !renderer.isAvailable ||
            renderer.width <= 0 ||
            renderer.height <= 0
        ) return null
        // Only downscales. For example, 1920x1080 gives a scale of 0.5 and a 960x540 bitmap, while
        // 640x480 keeps a scale of 1. maxOf(1, …) keeps very thin sides from reaching 0.
        val scale = minOf(1f, MAX_PREVIEW_DIMENSION / maxOf(renderer.width, renderer.height).toFloat())
        // Capture failures, including running out of memory, are logged and turned into a null
        // preview.
        return try {
            renderer.getBitmap(
                maxOf(1, (renderer.width * scale).toInt()),
                maxOf(1, (renderer.height * scale).toInt()),
            )
        } catch (error: RuntimeException) {
            Log.w("WebRtcVideoView", "Screen preview unavailable", error)
            null
        } catch (error: OutOfMemoryError) {
            Log.w("WebRtcVideoView", "Not enough memory for screen preview", error)
            null
        }
    }

    fun close() {
        owner.unregister(this)
        binding.close()
    }

    private companion object {
        const val MAX_PREVIEW_DIMENSION = 960f
    }
}
