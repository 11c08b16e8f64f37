/*
 * Scales captured screen frames down to the current target's size, skips frames that come faster
 * than its fps, and passes the rest to the sink. apply swaps the target and waits up to 1.5 s for
 * the first frame delivered under it, restoring the previous target if none arrives.
 * awaitCaptureSize gives the fitted size of the most recent frame seen, waiting for one if needed.
 * All mutable state is guarded by the instance monitor; close cancels any waiters, and later apply
 * or awaitCaptureSize calls fail their check.
 */
package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

internal class ScreenCaptureProcessor(
    initial: ScreenCaptureTarget,
    private val failed: () -> Unit,
) : VideoProcessor {
    private var target = initial
    private var sink: VideoSink? = null
    /**
     * Fitted size of the latest observed frame, recorded even for frames that are later dropped or
     * throttled.
     */
    private var capturedSize: Pair<Int, Int>? = null
    /**
     * Long.MIN_VALUE means nothing has been forwarded since the last target change, so the next
     * frame skips the fps throttle.
     */
    private var lastTimestamp = Long.MIN_VALUE
    /**
     * Non-null while an apply call is waiting for its first frame; a second apply during that time
     * fails its check.
     */
    private var pending: CompletableDeferred<Unit>? = null
    private var preparing: CompletableDeferred<Pair<Int, Int>>? = null
    private var closed = false
    @Volatile var outputSize: Pair<Int, Int>? = null
        private set

    suspend fun awaitCaptureSize(): Pair<Int, Int> {
        val wait = synchronized(this) {
            check(!closed)
            // Returns straight from the function, because the synchronized block is inlined.
            capturedSize?.let { return it }
            CompletableDeferred<Pair<Int, Int>>().also { preparing = it }
        }
        return try {
            // Throws TimeoutCancellationException if no frame arrives within 1500 ms.
            withTimeout(1_500) { wait.await() }
        } finally {
            // The identity check clears only this call's own deferred, not one registered by a
            // later caller.
            synchronized(this) { if (preparing === wait) preparing = null }
        }
    }

    @Synchronized
    private fun observeCapture(frame: VideoFrame) {
        if (closed) return
        // Fits the raw buffer size, before any frame adaptation is applied.
        val size = target.fit(frame.buffer.width, frame.buffer.height)
        capturedSize = size
        preparing?.complete(size ?: error("Required value was null."))
        preparing = null
    }

    override fun onCapturerStarted(success: Boolean) = Unit
    override fun onCapturerStopped() = Unit

    override fun onFrameCaptured(
        frame: VideoFrame,
        parameters: VideoProcessor.FrameAdaptationParameters,
    ) {
        // Observes before the drop check, so the capture size is learned even from dropped frames.
        observeCapture(frame)
        if (parameters.drop) return
        try {
            val adapted = VideoProcessor.applyFrameAdaptationParameters(frame, parameters)
            if (adapted != null) {
                try {
                    onFrameCaptured(adapted)
                } finally {
                    adapted.release()
                }
            }
        } catch (error: Exception) {
            // Synchronized here because this override is not itself @Synchronized.
            synchronized(this) { pending?.completeExceptionally(error) }
            failed()
        }
    }

    suspend fun apply(next: ScreenCaptureTarget) {
        val completion: CompletableDeferred<Unit>
        val previous: ScreenCaptureTarget
        synchronized(this) {
            check(!closed && pending == null)
            previous = target
            target = next
            completion = CompletableDeferred()
            pending = completion
            // Resets the throttle so the first frame under the new target is not held back by the
            // old timing.
            lastTimestamp = Long.MIN_VALUE
        }
        try {
            withTimeout(1_500) { completion.await() }
        } catch (error: Exception) {
            // Roll back to the previous target if the new one never delivered a frame.
            synchronized(this) {
                // If pending is still this deferred, no frame completed it and close did not run.
                if (pending === completion) {
                    target = previous
                    pending = null
                    lastTimestamp = Long.MIN_VALUE
                }
            }
            throw error
        }
    }

    @Synchronized override fun setSink(sink: VideoSink?) { this.sink = sink }
    @Synchronized override fun onFrameCaptured(frame: VideoFrame) {
        observeCapture(frame)
        if (closed || sink == null) return
        // Example: at 15 fps the interval is 66_666_666 ns, so a frame 40 ms after the last one is
        // skipped; a timestamp that is not later than the last one passes.
        if (lastTimestamp != Long.MIN_VALUE && frame.timestampNs > lastTimestamp &&
            frame.timestampNs - lastTimestamp < 1_000_000_000L / target.fps
        ) return
        try {
            val (width, height) = target.fit(frame.buffer.width, frame.buffer.height)
            // The original frame goes through unchanged if no scaling is needed; only the scaled
            // copy, created here, is released after the sink call.
            if (width == frame.buffer.width && height == frame.buffer.height) {
                sink?.onFrame(frame)
            } else {
                val scaled = VideoFrame(
                    frame.buffer.cropAndScale(
                        0,
                        0,
                        frame.buffer.width,
                        frame.buffer.height,
                        width,
                        height,
                    ),
                    frame.rotation,
                    frame.timestampNs,
                )
                try {
                    sink?.onFrame(scaled)
                } finally {
                    scaled.release()
                }
            }
            // Recorded only after a successful delivery, which also completes a waiting apply.
            lastTimestamp = frame.timestampNs
            outputSize = width to height
            pending?.complete(Unit)
            pending = null
        } catch (error: Exception) {
            // Makes a waiting apply throw this error, then reports the failure through the
            // callback.
            pending?.completeExceptionally(error)
            failed()
        }
    }

    @Synchronized fun close() {
        closed = true
        sink = null
        pending?.cancel()
        pending = null
        preparing?.cancel()
        preparing = null
    }
}
