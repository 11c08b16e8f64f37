/*
 * Runs a full-screen camera, opened for a result, that returns either a JPEG photo or an MP4 video
 * as a content URI for a chat attachment. The activity asks for camera and audio permissions first
 * and shows AttachmentCameraScreen only once the camera is granted. The screen binds preview,
 * still capture and video capture to the lifecycle in one DisposableEffect, and keeps the bound
 * use cases and the recording status in remembered Compose state. The shutter gesture, the flash
 * effect and the timer effect read that state. Each capture is written to a file under the cache
 * directory, wrapped with FileProvider and passed through onCapture to finishWithAttachment, which
 * sets RESULT_OK and finishes.
 */
package app.elsalor.messenger.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import app.elsalor.messenger.core.designsystem.theme.ElsalorTheme
import app.elsalor.messenger.feature.settings.LanguagePreferences
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Every exit ends the activity with a result: RESULT_OK with the three attachment extras, or
 * RESULT_CANCELED when the user closes, the camera permission is denied or the camera fails to
 * start.
 */
class AttachmentCameraActivity : ComponentActivity() {
    /**
     * The base context is passed through LanguagePreferences.wrap before the activity attaches it,
     * so getString calls made later go through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguagePreferences.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The theme is built with the argument true, whatever the system setting is.
            ElsalorTheme(true) {
                val context = LocalContext.current
                // Both permission flags are read once when first composed and kept by remember;
                // after that only the launcher callback updates them.
                val cameraPermissionGranted = remember {
                    mutableStateOf(context.hasPermission(Manifest.permission.CAMERA))
                }
                val audioPermissionGranted = remember {
                    mutableStateOf(context.hasPermission(Manifest.permission.RECORD_AUDIO))
                }
                // The callback ignores the result map and checks each permission again, so the
                // state matches the system even for permissions that were not in the request.
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) {
                    cameraPermissionGranted.value = context.hasPermission(Manifest.permission.CAMERA)
                    audioPermissionGranted.value = context.hasPermission(Manifest.permission.RECORD_AUDIO)
                    // Only a missing camera permission ends the activity; a denied audio
                    // permission lets the screen open and videos are then recorded without sound.
                    if (!cameraPermissionGranted.value) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.camera_permission_required),
                            Toast.LENGTH_SHORT,
                        ).show()
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
                // Keyed on Unit, so it runs once per composition entry and asks only for what is
                // still missing; when both are already granted, no dialog appears.
                LaunchedEffect(Unit) {
                    val missingPermissions = buildList {
                        if (!cameraPermissionGranted.value) add(Manifest.permission.CAMERA)
                        if (!audioPermissionGranted.value) add(Manifest.permission.RECORD_AUDIO)
                    }
                    if (missingPermissions.isNotEmpty()) {
                        permissionLauncher.launch(missingPermissions.toTypedArray())
                    }
                }
                // Until the camera permission is granted, only a black box is drawn, so no camera
                // binding is attempted beforehand.
                if (cameraPermissionGranted.value) {
                    AttachmentCameraScreen(
                        audioPermissionGranted = audioPermissionGranted.value,
                        onCapture = ::finishWithAttachment,
                        onClose = {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        },
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black))
                }
            }
        }
    }

    /**
     * Builds the RESULT_OK intent; the URI is sent as a string extra, not as intent data.
     */
    private fun finishWithAttachment(
        uri: Uri,
        mimeType: String,
        fileName: String,
    ) {
        // FLAG_GRANT_READ_URI_PERMISSION is added so the caller can open the FileProvider URI that
        // this activity produced.
        val intent = Intent()
            .putExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_URI", uri.toString())
            .putExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_MIME_TYPE", mimeType)
            .putExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_FILE_NAME", fileName)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}

/**
 * The displayed recording time updates at most four times a second, so the seconds digit changes
 * within 250 ms of the real boundary.
 */
private const val RECORDING_TIMER_TICK_MS = 250L

/**
 * Owns the camera session and the capture actions. Photo and video share the bound ImageCapture
 * and VideoCapture, and only one recording can run at a time.
 */
@Composable
private fun AttachmentCameraScreen(
    audioPermissionGranted: Boolean,
    onCapture: (Uri, String, String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The provider listener, the photo callback and the recording events all run on this
    // main-thread executor, so they can write Compose state and show toasts directly.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // Remembered without keys, so the same PreviewView survives recompositions; the binding effect
    // is keyed on it and on the lens.
    val previewView = remember {
        PreviewView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // COMPATIBLE makes PreviewView draw through a TextureView, and FILL_CENTER crops the
            // stream to fill the view without letterboxing.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // Changing lensFacing restarts the binding effect, which unbinds the old camera and binds the
    // new lens.
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    var isCameraReady by remember { mutableStateOf(false) }
    var flashEnabled by remember { mutableStateOf(false) }
    // These hold what the last successful binding produced. They stay null until the provider
    // listener succeeds and are replaced on each rebind.
    val cameraProviderState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val imageCaptureState = remember { mutableStateOf<ImageCapture?>(null) }
    val videoCaptureState = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var isRecording by remember { mutableStateOf(false) }
    // A non-null value means a recording has started and has not yet delivered its Finalize event;
    // startVideoRecording uses this to refuse a second start.
    val activeRecordingState = remember { mutableStateOf<Recording?>(null) }
    // Read from elapsedRealtime, so the timer is not affected by wall-clock changes; null whenever
    // nothing is recording.
    var recordingStartedAtMs by remember { mutableStateOf<Long?>(null) }
    var recordingDurationMs by remember { mutableStateOf(0L) }

    // Runs on the first composition and again on each lens switch. The old onDispose always runs
    // before the new body, so the old session is stopped and unbound before the next bind begins.
    DisposableEffect(previewView, lifecycleOwner, lensFacing) {
        isCameraReady = false
        // Set by onDispose so that a listener still pending from an abandoned effect does not bind
        // a camera the screen has moved past.
        var cancelled = false
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                // A provider future that completes after the effect was disposed, for example
                // after a fast lens switch, returns here without binding.
                if (cancelled) return@addListener
                try {
                    val cameraProvider = providerFuture.get()
                    val selector = CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    val imageCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build()
                    val recorder = Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(Quality.HIGHEST))
                        .build()
                    val videoCapture = VideoCapture.withOutput(recorder)

                    // All earlier use cases are unbound first because the same provider is reused
                    // across lens switches; preview, photo and video are then bound together in a
                    // single call.
                    cameraProvider.unbindAll()
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        selector,
                        preview,
                        imageCapture,
                        videoCapture,
                    )
                    // State is published only after bindToLifecycle returns, so isCameraReady
                    // turning true guarantees that the capture use cases are usable.
                    cameraProviderState.value = cameraProvider
                    cameraState.value = camera
                    imageCaptureState.value = imageCapture
                    videoCaptureState.value = videoCapture
                    isCameraReady = true
                } catch (e: Throwable) {
                    // Any failure while getting the provider, building the use cases or binding
                    // them shows a toast and then closes the screen through onClose, which returns
                    // RESULT_CANCELED.
                    Toast.makeText(context, context.getString(R.string.camera_start_failed), Toast.LENGTH_SHORT).show()
                    onClose()
                }
            },
            mainExecutor,
        )
        // Disposal stops any active recording and unbinds only when the future has already
        // completed, so it never blocks waiting for the provider.
        onDispose {
            cancelled = true
            // Stopping here still produces a Finalize event later on the executor, and that
            // handler clears the same state again.
            activeRecordingState.value?.stop()
            activeRecordingState.value = null
            if (providerFuture.isDone) {
                runCatching { providerFuture.get().unbindAll() }
            }
            // The recording flags are reset immediately so the UI does not show a recording that
            // belonged to the old session.
            isRecording = false
            recordingStartedAtMs = null
            recordingDurationMs = 0L
        }
    }

    // Keyed on the camera and capture instances as well as the flag, so flash is applied again
    // after every rebind, not only when the button is toggled.
    LaunchedEffect(cameraState.value, imageCaptureState.value, flashEnabled) {
        imageCaptureState.value?.flashMode = if (flashEnabled) {
            ImageCapture.FLASH_MODE_ON
        } else {
            ImageCapture.FLASH_MODE_OFF
        }
        // Besides setting the still-capture flash mode, the torch is turned on continuously, which
        // lights the preview and, through it, videos. runCatching drops any exception thrown
        // synchronously by the call.
        runCatching { cameraState.value?.cameraControl?.enableTorch(flashEnabled) }
    }

    // Restarted whenever recording starts or stops. The loop never exits by itself and ends only
    // when these keys change and the effect is cancelled.
    LaunchedEffect(isRecording, recordingStartedAtMs) {
        val startedAt = recordingStartedAtMs
        if (!isRecording || startedAt == null) {
            recordingDurationMs = 0L
        } else {
            // Example: started at 10000 ms elapsed, the tick at 13600 stores 3600, and
            // formatRecordingDuration shows 00:03.
            while (true) {
                recordingDurationMs = SystemClock.elapsedRealtime() - startedAt
                delay(RECORDING_TIMER_TICK_MS)
            }
        }
    }

    // Saves one JPEG and reports it through onCapture, which finishes the activity; nothing is
    // kept after a successful save.
    fun takePhoto() {
        val capture = imageCaptureState.value ?: return
        // Blocked during recording, although ImageCapture and VideoCapture are both bound.
        if (!isCameraReady || isRecording) return

        // A new, unique file is made for each attempt, so a failed photo never overwrites an
        // earlier one.
        val file = context.createAttachmentCameraFile("photo", "jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
        capture.takePicture(
            outputOptions,
            mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    onCapture(
                        context.attachmentUriForFile(file),
                        "image/jpeg",
                        file.name,
                    )
                }

                override fun onError(exception: ImageCaptureException) {
                    // The partly written file is removed and the screen stays open, so the user
                    // can try again.
                    file.delete()
                    Toast.makeText(context, context.getString(R.string.camera_photo_save_failed), Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    // The missing-permission lint is suppressed here. audioPermissionGranted must only be true when
    // RECORD_AUDIO is granted, because that is the only thing deciding whether audio is requested.
    @SuppressLint("MissingPermission")
    fun startVideoRecording() {
        // Returns early while the camera is not ready, and also while a previous recording has not
        // yet finalized, even if stop was already called.
        val capture = videoCaptureState.value ?: return
        if (!isCameraReady || activeRecordingState.value != null) return

        val file = context.createAttachmentCameraFile("video", "mp4")
        val outputOptions = FileOutputOptions.Builder(file).build()
        // Audio is added only when the flag says RECORD_AUDIO was granted at the last check.
        // Otherwise the recording has video only.
        var pendingRecording: PendingRecording = capture.output.prepareRecording(context, outputOptions)
        if (audioPermissionGranted) {
            pendingRecording = pendingRecording.withAudioEnabled()
        }
        // The recording state is set before start() returns, so the shutter turns to its recording
        // look and the timer starts at once.
        isRecording = true
        recordingStartedAtMs = SystemClock.elapsedRealtime()
        recordingDurationMs = 0L
        // Only Finalize is handled. It arrives once per recording, both after a normal stop and
        // after a failure, and is the only place where the recording state goes back to idle.
        activeRecordingState.value = pendingRecording.start(mainExecutor) { event ->
            if (event is VideoRecordEvent.Finalize) {
                // State is cleared before the result is reported, so the next recording can start
                // after a failed save.
                activeRecordingState.value = null
                isRecording = false
                recordingStartedAtMs = null
                recordingDurationMs = 0L
                // On error the file is deleted and the screen stays open; on success onCapture
                // finishes the activity with the video.
                if (event.hasError()) {
                    file.delete()
                    Toast.makeText(context, context.getString(R.string.camera_video_save_failed), Toast.LENGTH_SHORT).show()
                } else {
                    onCapture(
                        context.attachmentUriForFile(file),
                        "video/mp4",
                        file.name,
                    )
                }
            }
        }
    }

    // Only asks the recording to stop. isRecording stays true until the Finalize event from
    // startVideoRecording arrives.
    fun stopVideoRecording() {
        activeRecordingState.value?.stop()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The factory returns the remembered PreviewView, so the view that CameraX draws into is
        // the same one placed in the layout.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )

        // The spinner covers the time between a bind or rebind and the moment the provider
        // listener marks the camera ready.
        if (!isCameraReady) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }

        IconButton(
            onClick = onClose,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp)
                .size(48.dp)
                .align(Alignment.TopStart)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.32f)),
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = Color.White,
            )
        }

        // The timer pill slides down from half its own height above while fading in, and reverses
        // that when recording ends.
        AnimatedVisibility(
            visible = isRecording,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 18.dp),
            enter = fadeIn(tween(180)) +
                slideInVertically(tween(220, easing = FastOutSlowInEasing)) { -it / 2 },
            exit = fadeOut(tween(140)) +
                slideOutVertically(tween(180, easing = FastOutSlowInEasing)) { -it / 2 },
        ) {
            RecordingTimerPill(recordingDurationMs = recordingDurationMs)
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 34.dp, end = 34.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Flash can only be changed while the camera is ready and idle, so the torch does
                // not change in the middle of a video.
                CameraControlButton(
                    enabled = isCameraReady && !isRecording,
                    onClick = { flashEnabled = !flashEnabled },
                ) {
                    Icon(
                        imageVector = if (flashEnabled) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        contentDescription = stringResource(R.string.camera_toggle_flash),
                        tint = Color.White,
                    )
                }

                // The shutter stays enabled during recording, because tapping it is how the
                // recording is stopped.
                ShutterButton(
                    enabled = isCameraReady,
                    isRecording = isRecording,
                    onTakePhoto = ::takePhoto,
                    onStartVideo = ::startVideoRecording,
                    onStopVideo = ::stopVideoRecording,
                )

                // Switching lens is refused during recording: the button is disabled, and the
                // handler checks again in case of a stale click.
                CameraControlButton(
                    enabled = isCameraReady && !isRecording,
                    onClick = {
                        if (isRecording) return@CameraControlButton

                        val nextLens = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                            CameraSelector.LENS_FACING_FRONT
                        } else {
                            CameraSelector.LENS_FACING_BACK
                        }
                        val selector = CameraSelector.Builder()
                            .requireLensFacing(nextLens)
                            .build()
                        val hasTargetCamera = cameraProviderState.value?.let { provider ->
                            runCatching { provider.hasCamera(selector) }.getOrDefault(false)
                        } ?: true
                        if (hasTargetCamera) {
                            // Flash is turned off when the lens changes, and hasCamera decides
                            // whether the switch happens. With no provider yet it defaults to
                            // true, and an exception from hasCamera counts as false.
                            flashEnabled = false
                            lensFacing = nextLens
                        }
                    },
                ) {
                    Icon(
                        imageVector = Icons.Default.Cameraswitch,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }

            // The hint text follows isRecording, so it shows the stop instruction for the whole
            // time until Finalize arrives.
            Text(
                text = if (isRecording) {
                    stringResource(R.string.camera_recording_video_hint)
                } else {
                    stringResource(R.string.camera_recording_photo_hint)
                },
                modifier = Modifier.padding(top = 20.dp),
                color = Color.White.copy(alpha = 0.88f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Shows the elapsed recording time next to a dot whose alpha moves between 1 and 0.42 every 700 ms
 * and then back.
 */
@Composable
private fun RecordingTimerPill(recordingDurationMs: Long) {
    val transition = rememberInfiniteTransition(label = "Recording dot")
    val dotAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.42f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "Recording dot alpha",
    )

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.46f))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .alpha(dotAlpha)
                .clip(CircleShape)
                .background(Color(0xFFFF3B30)),
        )
        Text(
            text = formatRecordingDuration(recordingDurationMs),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A round icon button whose dark backing drops from 0.32 to 0.16 alpha when disabled, so a
 * disabled button looks different even before the icon tint changes.
 */
@Composable
private fun CameraControlButton(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(58.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = if (enabled) 0.32f else 0.16f)),
        enabled = enabled,
    ) {
        content()
    }
}

/**
 * Draws the shutter and passes all input to cameraShutterGesture. Example: idle, a 78 dp ring with
 * a 5 dp border holds a 58 dp shape with 29 dp corners, which is a circle; recording, an 84 dp
 * ring with a 4 dp border holds a 34 dp shape with 9 dp corners, which is a rounded square.
 */
@Composable
private fun ShutterButton(
    enabled: Boolean,
    isRecording: Boolean,
    onTakePhoto: () -> Unit,
    onStartVideo: () -> Unit,
    onStopVideo: () -> Unit,
) {
    val transition = rememberInfiniteTransition(label = "Recording pulse")
    val pulseScale by transition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(820, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "Recording pulse scale",
    )
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.36f,
        targetValue = 0.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(820, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "Recording pulse alpha",
    )
    // All size, border and corner values animate from their current value, so switching states
    // midway never jumps.
    val outerSize by animateDpAsState(
        targetValue = if (isRecording) 84.dp else 78.dp,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "Shutter outer size",
    )
    val outerBorderWidth by animateDpAsState(
        targetValue = if (isRecording) 4.dp else 5.dp,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "Shutter outer border width",
    )
    val outerBorderColor by animateColorAsState(
        targetValue = if (enabled) Color.White else Color.White.copy(alpha = 0.38f),
        animationSpec = tween(180),
        label = "Shutter outer border color",
    )
    val innerSize by animateDpAsState(
        targetValue = if (isRecording) 34.dp else 58.dp,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "Shutter inner size",
    )
    val innerCorner by animateDpAsState(
        targetValue = if (isRecording) 9.dp else 29.dp,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "Shutter inner corner",
    )
    val innerColor by animateColorAsState(
        targetValue = if (isRecording) Color(0xFFE53935) else Color.White.copy(alpha = 0.24f),
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "Shutter inner color",
    )

    Box(
        modifier = Modifier
            .size(94.dp)
            .cameraShutterGesture(
                enabled = enabled,
                isRecording = isRecording,
                onTakePhoto = onTakePhoto,
                onStartVideo = onStartVideo,
                onStopVideo = onStopVideo,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The pulsing ring is only drawn during recording. Its scale goes from 0.94 to 1.18 while
        // its alpha fades from 0.36 to 0.08, over 820 ms each way.
        if (isRecording) {
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .scale(pulseScale)
                    .alpha(pulseAlpha)
                    .border(4.dp, Color(0xFFFF3B30), CircleShape),
            )
        }
        Box(
            modifier = Modifier
                .size(outerSize)
                .border(outerBorderWidth, outerBorderColor, CircleShape),
        )
        Box(
            modifier = Modifier
                .size(innerSize)
                .clip(RoundedCornerShape(innerCorner))
                .background(innerColor),
        )
    }
}

/**
 * Turns raw pointer events into the three shutter actions, using the platform long-press timeout
 * as the boundary between a tap and a hold.
 */
private fun Modifier.cameraShutterGesture(
    enabled: Boolean,
    isRecording: Boolean,
    onTakePhoto: () -> Unit,
    onStartVideo: () -> Unit,
    onStopVideo: () -> Unit,
): Modifier {
    // Every parameter is a key, so the gesture coroutine restarts with fresh values whenever
    // enabled or isRecording changes, and the closure never works from an outdated recording
    // state.
    return pointerInput(enabled, isRecording, onTakePhoto, onStartVideo, onStopVideo) {
        // Tap takes a photo, long press starts recording, tap while recording stops it.
        awaitEachGesture {
            val down = awaitFirstDown()
            // When disabled, the down event is not consumed, so other handlers can still receive
            // it.
            if (!enabled) return@awaitEachGesture
            down.consume()
            // During recording any press stops it, whether the finger lifts or the gesture is
            // cancelled; consuming the up event keeps it from reaching other handlers.
            if (isRecording) {
                waitForUpOrCancellation()?.consume()
                onStopVideo()
                return@awaitEachGesture
            }
            // Resolves to true for a release within the timeout and to false if the gesture is
            // cancelled within it. A null result means the timeout expired with the finger still
            // down.
            val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                val up = waitForUpOrCancellation()
                up?.consume()
                up != null
            }
            // After a hold starts recording, lifting the finger does not stop it: this gesture has
            // already returned, and awaitEachGesture waits for every pointer to lift before
            // starting a new one, so a separate tap is needed to stop.
            when (released) {
                true -> onTakePhoto()
                null -> onStartVideo()
                // A cancelled press, for example when the pointer is taken by another handler,
                // does nothing.
                false -> Unit
            }
        }
    }
}

/**
 * Returns the current grant state of the permission, with no prompt.
 */
private fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Files go under cacheDir/attachments, which is created if it does not exist. A name looks like
 * photo_<epoch ms>_<first 8 hex chars of a random UUID>.jpg, so two captures in the same
 * millisecond still get different names.
 */
private fun Context.createAttachmentCameraFile(prefix: String, extension: String): File {
    val dir = File(cacheDir, "attachments").apply { mkdirs() }
    val timestamp = System.currentTimeMillis()
    val suffix = UUID.randomUUID().toString().take(8)
    return File(dir, "${prefix}_${timestamp}_$suffix.$extension")
}

/**
 * The authority is the package name followed by .fileprovider. FileProvider.getUriForFile throws
 * IllegalArgumentException if no provider with that authority is configured to cover the file's
 * directory.
 */
private fun Context.attachmentUriForFile(file: File): Uri {
    return FileProvider.getUriForFile(
        this,
        "$packageName.fileprovider",
        file,
    )
}

/**
 * Values below one second show 00:00. Minutes are not capped at 59, so 6000000 ms gives 6000 s and
 * is shown as 100:00.
 */
private fun formatRecordingDuration(durationMs: Long): String {
    val totalSeconds = durationMs / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // Both parts are padded to two digits: 125400 ms becomes 125 s, which is 2 minutes and 5
    // seconds, shown as 02:05.
    return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
}
