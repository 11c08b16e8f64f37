/*
 * Shows a call video track by hosting a CallVideoTextureView on a shared CallVideoRenderer, and
 * rebinds it on each recomposition to the current track, source, lifecycle and flags.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.elsalor.messenger.core.common.model.CallMediaSource
import io.livekit.android.room.track.VideoTrack

@Composable
fun WebRtcVideoView(
    track: VideoTrack?,
    renderer: CallVideoRenderer?,
    source: CallMediaSource,
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    smallCamera: Boolean = false,
) {
    // The lifecycle decides whether this renderer runs.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Without a renderer nothing is drawn, not even an empty view.
    val shared = renderer ?: return

    // Keying on the renderer replaces the view when the renderer changes, and onRelease closes the
    // old one, so a view is never left on a renderer it was not built for.
    key(shared) {
        AndroidView(
            factory = { context -> CallVideoTextureView(context, shared) },
            modifier = modifier,
            onRelease = { it.close() },
            update = { view ->
                view.bind(
                    track,
                    source,
                    lifecycle,
                    focused,
                    smallCamera,
                )
            },
        )
    }
}
