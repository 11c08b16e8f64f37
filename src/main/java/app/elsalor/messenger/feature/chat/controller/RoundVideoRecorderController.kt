package app.elsalor.messenger.feature.chat.controller

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * CameraX video controller for the inline round-video recorder.
 *
 * Owns the [ProcessCameraProvider], the Preview + VideoCapture use cases, and
 * an in-progress [Recording].
 */
class RoundVideoRecorderController(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Main dispatcher keeps ticker writes on the same thread as the CameraX callbacks, which use
     * the main executor.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var currentRecording: Recording? = null
    private var outputFile: File? = null
    private var tickerJob: Job? = null
    /**
     * Measured on the elapsedRealtime clock. It is 0 while nothing is recording.
     */
    private var recordingStartElapsedMs: Long = 0L
    private var onFinalized: ((Uri?) -> Unit)? = null
    // A clip finalized by the duration limit before any stop, handed to the stop that follows.
    private var finalizedUri: Uri? = null

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _recordingDurationMs = MutableStateFlow(0L)
    val recordingDurationMs: StateFlow<Long> = _recordingDurationMs.asStateFlow()

    private val _isFrontCamera = MutableStateFlow(true)
    val isFrontCamera: StateFlow<Boolean> = _isFrontCamera.asStateFlow()

    // Flash / torch — only meaningful for the back camera.
    private val _isTorchOn = MutableStateFlow(false)
    val isTorchOn: StateFlow<Boolean> = _isTorchOn.asStateFlow()

    /** Set by bindCamera, used when the camera rebinds. */
    private var storedLifecycleOwner: LifecycleOwner? = null
    private var storedSurfaceProvider: Preview.SurfaceProvider? = null
    private var activeCamera: Camera? = null
    /**
     * Set when recording is requested before a bind has finished. The next bind listener consumes
     * and clears it.
     */
    private var startWhenReady = false

    /**
     * Bind the camera to [surfaceProvider] under [lifecycleOwner]. Calling it
     * again rebinds.
     */
    fun bindCamera(lifecycleOwner: LifecycleOwner, surfaceProvider: Preview.SurfaceProvider) {
        storedLifecycleOwner = lifecycleOwner
        storedSurfaceProvider = surfaceProvider
        bindCameraInternal()
    }

    private fun bindCameraInternal() {
        // Nothing binds until bindCamera has stored both the owner and the surface provider.
        val lifecycleOwner = storedLifecycleOwner ?: return
        val surfaceProvider = storedSurfaceProvider ?: return
        val providerFuture = ProcessCameraProvider.getInstance(appContext)
        providerFuture.addListener({
            // If the provider can't be obtained, the listener returns and a pending start stays
            // queued.
            val provider = runCatching { ProcessCameraProvider.getInstance(appContext).get() }.getOrNull() ?: return@addListener
            cameraProvider = provider

            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(surfaceProvider)
            }

            // SD quality (or the nearest available); front-camera recordings
            // are mirrored like the preview.
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .build()
            videoCapture = VideoCapture.Builder(recorder).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build()

            val selector = if (_isFrontCamera.value) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }

            runCatching {
                // Drops the previous Preview and VideoCapture, so the new pair replaces them
                // rather than adding to them.
                provider.unbindAll()
                activeCamera = provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture!!)
                // Restore torch state when rebinding (e.g. after front/back flip).
                if (!_isFrontCamera.value) {
                    // A fresh binding starts with the torch off. The back camera gets the stored
                    // state again.
                    activeCamera?.cameraControl?.enableTorch(_isTorchOn.value)
                }
            }.onFailure {
                Log.e("RoundVideoRecorder", "bind failed", it)
            }

            // Handled after binding, so the queued start uses the new videoCapture.
            if (startWhenReady) {
                startWhenReady = false
                startRecording()
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    fun toggleCamera() {
        val next = !_isFrontCamera.value
        _isFrontCamera.value = next
        // Reset torch when switching cameras.
        _isTorchOn.value = false
        if (_isRecording.value) {
            // Switching mid-record isn't supported — drop it cleanly.
            onFinalized = null
            currentRecording?.stop()
            currentRecording = null
            outputFile?.delete()
            outputFile = null
            _isRecording.value = false
            stopTicker()
        }
        startWhenReady = false
        // With videoCapture null, startRecordingWhenReady queues a start until the rebind
        // completes.
        videoCapture = null
        activeCamera = null
        bindCameraInternal()
    }

    /** Toggle the torch on the active camera. No-op if the active camera is front-facing. */
    fun toggleTorch() {
        if (_isFrontCamera.value) return
        val enabled = !_isTorchOn.value
        _isTorchOn.value = enabled
        activeCamera?.cameraControl?.enableTorch(enabled)
    }

    /**
     * Starts recording right away if the camera is bound; otherwise recording
     * starts once the pending bind completes.
     */
    fun startRecordingWhenReady() {
        if (videoCapture != null) {
            startRecording()
        } else {
            startWhenReady = true
        }
    }

    private fun startRecording() {
        val vc = videoCapture ?: return
        finalizedUri = null
        val target = createOutputFile()
        outputFile = target
        val pendingRecording = vc.output.prepareRecording(
            appContext,
            FileOutputOptions.Builder(target).setDurationLimitMillis(60_000L).build(),
        )
        // Needs RECORD_AUDIO granted; CameraX throws SecurityException otherwise.
        val now = pendingRecording.withAudioEnabled()
        currentRecording = now.start(ContextCompat.getMainExecutor(appContext)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    _isRecording.value = true
                    // Timing starts at the Start event rather than at the request, so setup delay
                    // isn't counted.
                    recordingStartElapsedMs = SystemClock.elapsedRealtime()
                    startTicker()
                    Log.d("RoundVideoRecorder", "started: ${target.name}")
                }
                is VideoRecordEvent.Finalize -> {
                    _isRecording.value = false
                    stopTicker()
                    // Only the recording that is still current is cleared; a newer one stays.
                    if (outputFile == target) currentRecording = null
                    val uri = if (!event.hasError() ||
                        event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                    ) {
                        runCatching {
                            // The authority must match a FileProvider declared for the cache path.
                            // If it doesn't, uri becomes null.
                            FileProvider.getUriForFile(
                                appContext,
                                "${appContext.packageName}.fileprovider",
                                target,
                            )
                        }.getOrNull()
                    } else {
                        Log.e("RoundVideoRecorder", "finalize error: ${event.error}")
                        target.delete()
                        null
                    }
                    // Fires at most once per stop. Finalized by the limit before a stop, the uri is
                    // kept for that stop.
                    if (onFinalized == null && outputFile == target) finalizedUri = uri
                    onFinalized?.invoke(uri)
                    onFinalized = null
                }
                else -> Unit
            }
        }
    }

    /** Stop the active recording. The [onDone] callback fires once the file is finalized. */
    fun stopRecording(onDone: (Uri?) -> Unit) {
        // Stopped before the camera started recording, or after the limit finalized it: nothing to
        // finalize, and no late start.
        if (currentRecording == null) { startWhenReady = false; onDone(finalizedUri); finalizedUri = null; return }
        // Stored before stop, so the asynchronous Finalize event can find it.
        onFinalized = onDone
        currentRecording?.stop()
        currentRecording = null
    }

    fun cancelRecording() {
        startWhenReady = false
        onFinalized = null
        finalizedUri = null
        currentRecording?.stop()
        currentRecording = null
        // Delete the partial file so we don't leak it.
        outputFile?.delete()
        outputFile = null
        _isRecording.value = false
        stopTicker()
    }

    /**
     * Tear down the camera bindings without disposing the scope.
     */
    fun unbindCamera() {
        // Provider and scope are kept, so bindCamera can bind again later.
        cameraProvider?.unbindAll()
        videoCapture = null
        activeCamera = null
    }

    fun dispose() {
        // Cancel first, so the partial file is deleted while the recording is still known.
        cancelRecording()
        unbindCamera()
        scope.cancel()
    }

    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (true) {
                // For example, a start at 1_000 and a now of 3_450 give 2_450 ms, refreshed every
                // 100 ms.
                _recordingDurationMs.value = SystemClock.elapsedRealtime() - recordingStartElapsedMs
                delay(100L)
            }
        }
    }

    private fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
        // Observers see 0 whenever no recording is running.
        _recordingDurationMs.value = 0L
        recordingStartElapsedMs = 0L
    }

    private fun createOutputFile(): File {
        val dir = File(appContext.cacheDir, "attachments").apply { mkdirs() }
        // Names are unique only down to the millisecond.
        val name = "round-video-${System.currentTimeMillis()}.mp4"
        return File(dir, name)
    }
}
