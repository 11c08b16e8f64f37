/*
 * Shows an image from a Uri under a fixed crop frame and turns the user's framing into a cropped
 * file. The frame is a circle for avatars and otherwise a rectangle of the clamped aspect ratio.
 * The image is decoded off the main thread, rotated by a count of quarter turns, and the
 * composition owns it until the decode effect restarts or leaves. Gestures, zoom buttons and
 * accessibility actions all edit the zoom and focus state only through constrain, which fits each
 * candidate to the bitmap's size; the canvas then maps the resulting bounds back onto the screen.
 * Saving captures that selection, writes the file on the IO dispatcher, and passes it to onCropped
 * and then onFrameSaved; the busy flag holds off back navigation, edits and a second save while
 * the write runs.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorStatePane
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When avatar is true, aspect is ignored and the frame is square. initialFrame only seeds the
 * saveable transform the first time a given source is shown, and onFrameSaved runs only after
 * onCropped has returned without throwing.
 */
@Composable
fun PhotoCropScreen(
    source: Uri,
    avatar: Boolean,
    aspect: Float,
    onCancel: () -> Unit,
    onCropped: suspend (File) -> Unit,
    modifier: Modifier = Modifier,
    initialFrame: WallpaperCropFrame? = null,
    onFrameSaved: (WallpaperCropFrame) -> Unit = {},
) {
    // Keyed on source, so picking a different image drops the bitmap, errors and busy flag that
    // belonged to the previous one.
    var bitmap by remember(source) { mutableStateOf<Bitmap?>(null) }
    var loadError by remember(source) { mutableStateOf(false) }
    // Not keyed: each increment only serves as a restart key for the decode effect below.
    var retry by remember { mutableIntStateOf(0) }
    var cropError by remember(source) { mutableStateOf(false) }
    var busy by remember(source) { mutableStateOf(false) }
    // These four values describe the framing and are saved across configuration changes under the
    // source's string form; a remembered entry takes precedence over initialFrame.
    var turns by rememberSaveable(source.toString()) { mutableIntStateOf(initialFrame?.turns ?: 0) }
    var zoom by rememberSaveable(source.toString()) { mutableFloatStateOf(initialFrame?.zoom ?: 1f) }
    var focusX by rememberSaveable(source.toString()) { mutableFloatStateOf(initialFrame?.focusX ?: 0.5f) }
    var focusY by rememberSaveable(source.toString()) { mutableFloatStateOf(initialFrame?.focusY ?: 0.5f) }
    // Clamped so extreme ratios cannot produce a degenerate frame; for example, an aspect of 16/9
    // stays about 1.78, 10 becomes 5 and 0.1 becomes 0.2.
    val ratio = (if (avatar) 1f else aspect).coerceIn(0.2f, 5f)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    /** Keeps the decoded bitmap until the effect restarts or leaves, then recycles it. */
    LaunchedEffect(source, turns, retry) {
        // Clears the previous result first, so a retry or rotation shows the loading pane and not
        // a stale error or image.
        loadError = false
        bitmap = null
        var ready: Bitmap? = null
        try {
            withContext(Dispatchers.IO) {
                // The assignment goes through a local variable so that the finally block can still
                // recycle a bitmap that was decoded just before cancellation arrived.
                ready = decodeBitmap(context, source, turns)
            }
            bitmap = ready
            // Suspends until the effect is cancelled, whether by a new source, a rotation, a retry
            // or leaving the screen, so the finally block runs exactly when this bitmap stops
            // being current.
            awaitCancellation()
        } catch (cause: CancellationException) {
            // Rethrown so that a cancellation is never reported as a load failure.
            throw cause
        } catch (_: Exception) {
            loadError = true
        } finally {
            // Cleared from state before recycling so that later compositions read null and not a
            // recycled bitmap; the lock serialises the recycle with any other code that
            // synchronises on the same bitmap object.
            bitmap = null
            ready?.let { synchronized(it) { it.recycle() } }
        }
    }

    /** Fits the candidate to the loaded bitmap and applies it. */
    fun constrain(candidate: CropSelection) {
        // Does nothing until a bitmap has loaded, because the constraint needs its pixel
        // dimensions.
        val source = bitmap ?: return
        val selection = candidate.constrained(source.width, source.height, ratio)
        zoom = selection.zoom
        focusX = selection.focusX
        focusY = selection.focusY
    }

    // Saves the current framing once; the outcome shows up in cropError or reaches the callbacks.
    fun save() {
        // The busy guard stops a second tap from launching a parallel save.
        if (busy) return
        val source = bitmap ?: return
        // Captured before launching so that edits made during the write cannot change what is
        // saved or reported.
        val selection = CropSelection(zoom, focusX, focusY)
        busy = true
        cropError = false
        // The scope comes from rememberCoroutineScope, so leaving the screen cancels an unfinished
        // save; the finally block then deletes the file without showing an error.
        scope.launch {
            var cropped: File? = null
            try {
                withContext(Dispatchers.IO) {
                    cropped = saveCroppedFile(
                        context = context,
                        source = source,
                        selection = selection,
                        aspect = ratio,
                        avatar = avatar,
                    )
                }
                // The variable is captured and reassigned inside the lambda, so the compiler
                // cannot smart-cast it and checkNotNull is needed.
                onCropped(checkNotNull(cropped))
                onFrameSaved(WallpaperCropFrame(turns, selection.zoom, selection.focusX, selection.focusY))
                // Clearing the variable hands ownership of the file to the callbacks; if either
                // callback throws, the file is still set and the finally block deletes it.
                cropped = null
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                cropError = true
            } finally {
                cropped?.delete()
                busy = false
            }
        }
    }

    // Back is swallowed while a save runs, in step with the disabled navigation icon.
    BackHandler { if (!busy) onCancel() }
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(if (avatar) R.string.crop_avatar else R.string.crop_wallpaper),
            navigationIcon = {
                IconButton(onClick = onCancel, enabled = !busy) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_cancel))
                }
            },
            actions = {
                IconButton(
                    onClick = {
                        turns = (turns + 3) % 4
                        zoom = 1f
                        focusX = 0.5f
                        focusY = 0.5f
                    },
                    enabled = !busy && bitmap != null,
                ) { Icon(Icons.AutoMirrored.Filled.RotateLeft, stringResource(R.string.crop_rotate)) }
                IconButton(
                    onClick = {
                        zoom = 1f
                        focusX = 0.5f
                        focusY = 0.5f
                        turns = 0
                    },
                    enabled = !busy,
                ) { Icon(Icons.Default.Restore, stringResource(R.string.crop_reset)) }
                if (!avatar) {
                    // Only the rectangular mode confirms from the top bar; avatar mode uses the
                    // full-width button at the bottom.
                    IconButton(onClick = { save() }, enabled = !busy && bitmap != null) {
                        // Reset sets turns to 0, which restarts the decode whenever the image was
                        // rotated; rotate steps turns 0→3→2→1→0 and recentres, because the old
                        // focus does not carry over to the new orientation.
                        if (busy) CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                        )
                        else Icon(Icons.Default.Check, stringResource(R.string.crop_done))
                    }
                }
            },
        )
        // BoxWithConstraints supplies the maxWidth and maxHeight used to size the crop frame.
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF121A20)),
        ) {
            val displayed = bitmap
            when {
                // An error takes precedence over loading, because a failed decode also leaves the
                // bitmap null.
                loadError -> ElsalorStatePane(
                    title = stringResource(R.string.crop_load_failed),
                    message = stringResource(R.string.crop_try_image),
                    actionLabel = stringResource(R.string.crop_retry),
                    onAction = { retry++ },
                )

                displayed == null -> ElsalorStatePane(
                    title = stringResource(R.string.crop_loading),
                    message = "",
                    loading = true,
                )

                else -> {
                    /** Largest box of the crop ratio that fits with a 16 dp margin on each side. */
                    val box = minOf(maxWidth - 32.dp, (maxHeight - 32.dp) * ratio).coerceAtLeast(1.dp)
                    // Example: in a 400×600 dp area with ratio 16/9, the width is min(368,
                    // 568×1.78) = 368 dp and the height is about 207 dp. With ratio 1 in 400×300
                    // dp, both sides are 268 dp. The floor of 1 dp keeps later divisions by the
                    // box size finite.
                    val boxHeight = box / ratio
                    // Resolved here because stringResource is composable; the action lambdas below
                    // run outside composition and use context.getString instead.
                    val hint = stringResource(R.string.crop_image)
                    Canvas(
                        Modifier
                            .fillMaxSize()
                            .semantics {
                                contentDescription = hint
                                customActions = listOf(
                                    CustomAccessibilityAction(context.getString(R.string.crop_zoom_in)) {
                                        // Screen-reader zoom is multiplicative, in steps of 1.2;
                                        // the result still passes through constrain.
                                        constrain(CropSelection(zoom * 1.2f, focusX, focusY))
                                        // Returning true reports the action as handled.
                                        true
                                    },
                                    CustomAccessibilityAction(context.getString(R.string.crop_zoom_out)) {
                                        constrain(CropSelection(zoom / 1.2f, focusX, focusY))
                                        true
                                    },
                                    CustomAccessibilityAction(context.getString(R.string.crop_left)) {
                                        // Pans move the focus by 0.05 in focus units, where 0.5 is
                                        // the default centre; constrain keeps the result within
                                        // what the bitmap allows.
                                        constrain(
                                            CropSelection(
                                                zoom,
                                                focusX - 0.05f,
                                                focusY
                                            )
                                        )
                                        true
                                    },
                                    CustomAccessibilityAction(context.getString(R.string.crop_right)) {
                                        constrain(
                                            CropSelection(
                                                zoom,
                                                focusX + 0.05f,
                                                focusY
                                            )
                                        )
                                        true
                                    },
                                    CustomAccessibilityAction(context.getString(R.string.crop_up)) {
                                        constrain(
                                            CropSelection(
                                                zoom,
                                                focusX,
                                                focusY - 0.05f
                                            )
                                        )
                                        true
                                    },
                                    CustomAccessibilityAction(context.getString(R.string.crop_down)) {
                                        constrain(
                                            CropSelection(
                                                zoom,
                                                focusX,
                                                focusY + 0.05f
                                            )
                                        )
                                        true
                                    },
                                )
                            }
                            .pointerInput(displayed, box, boxHeight, busy) {
                                // Returning early installs no detector while a save runs; busy is
                                // a key, so the detector comes back once the save ends.
                                if (busy) return@pointerInput
                                detectTransformGestures { _, pan, scale, _ ->
                                    val current =
                                        CropSelection(zoom, focusX, focusY).bounds(
                                            displayed.width,
                                            displayed.height,
                                            ratio
                                        )
                                    // This is the width, in bitmap pixels, that will be visible
                                    // after the gesture's scale step is applied.
                                    val visibleWidth = current.width() / scale
                                    // Dividing the finger movement by the box size gives the
                                    // fraction of the frame dragged; multiplying by the visible
                                    // width gives bitmap pixels, and dividing by the bitmap width
                                    // gives focus units. Example: a 90 px drag in a 900 px box,
                                    // with 1800 px visible of a 3600 px-wide bitmap, lowers focusX
                                    // by 0.05. The focus is subtracted so the image follows the
                                    // finger, and the visible height is the visible width divided
                                    // by the ratio.
                                    constrain(
                                        CropSelection(
                                            zoom * scale,
                                            focusX - pan.x / box.toPx() * visibleWidth / displayed.width,
                                            focusY - pan.y / boxHeight.toPx() * visibleWidth / ratio / displayed.height,
                                        )
                                    )
                                }
                            },
                    ) {
                        // The frame is centred on the canvas, using the same dp sizes the gesture
                        // math uses.
                        val cropWidth = box.toPx()
                        val cropHeight = boxHeight.toPx()
                        val left = (size.width - cropWidth) / 2f
                        val top = (size.height - cropHeight) / 2f
                        val selection =
                            CropSelection(zoom, focusX, focusY).bounds(
                                displayed.width,
                                displayed.height,
                                ratio
                            )
                        // A single uniform scale keeps pixels square. Example: a 900 px frame
                        // showing 1800 bitmap pixels gives a scale of 0.5.
                        val scale = cropWidth / selection.width()
                        withTransform({
                            // The translation is applied before the scale about the origin, so
                            // bitmap point x lands at left + (x − selection.left) × scale; the
                            // selection's corner therefore sits on the frame's corner.
                            translate(left = left - selection.left * scale, top = top - selection.top * scale)
                            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
                        }) {
                            drawImage(displayed.asImageBitmap())
                        }
                        val crop = Rect(left, top, left + cropWidth, top + cropHeight)
                        val path = Path().apply { if (avatar) addOval(crop) else addRect(crop) }
                        /** Shades everything outside the crop area. */
                        val shade = Color.Black.copy(alpha = 0.62f)
                        if (avatar) {
                            drawPath(
                                Path().apply {
                                    // The even-odd rule leaves the oval as a hole in the
                                    // full-canvas rectangle, so only the area outside the circle
                                    // is shaded.
                                    fillType = PathFillType.EvenOdd
                                    addRect(Rect(Offset.Zero, size))
                                    addOval(crop)
                                },
                                shade,
                            )
                        } else {
                            // The four strips (top, bottom, left and right of the frame band) do
                            // not overlap, so the shade has the same alpha everywhere.
                            drawRect(shade, topLeft = Offset.Zero, size = Size(size.width, top))
                            drawRect(
                                shade,
                                topLeft = Offset(0f, top + cropHeight),
                                size = Size(size.width, size.height - top - cropHeight),
                            )
                            drawRect(shade, topLeft = Offset(0f, top), size = Size(left, cropHeight))
                            drawRect(
                                shade,
                                topLeft = Offset(left + cropWidth, top),
                                size = Size(size.width - left - cropWidth, cropHeight),
                            )
                        }
                        // The 2 dp outline follows the same path as the crop, so it is a circle
                        // for avatars.
                        drawPath(path, Color.White, style = Stroke(width = 2.dp.toPx()))
                        // The clip keeps the grid lines inside the oval in avatar mode.
                        clipPath(path) {
                            // Draws one vertical and one horizontal line at fractions 1/3 and 2/3,
                            // forming a thirds grid.
                            repeat(2) { index ->
                                val fraction = (index + 1) / 3f
                                drawLine(
                                    Color.White.copy(alpha = 0.4f),
                                    Offset(left + cropWidth * fraction, top),
                                    Offset(left + cropWidth * fraction, top + cropHeight),
                                    strokeWidth = 1.dp.toPx(),
                                )
                                drawLine(
                                    Color.White.copy(alpha = 0.4f),
                                    Offset(left, top + cropHeight * fraction),
                                    Offset(left + cropWidth, top + cropHeight * fraction),
                                    strokeWidth = 1.dp.toPx(),
                                )
                            }
                        }
                    }
                }
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A failed save replaces the hint until the next save attempt clears cropError.
            Text(
                stringResource(if (cropError) R.string.crop_save_failed else R.string.crop_hint),
                color = if (cropError) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The buttons use additive steps of 0.2, unlike the multiplicative accessibility
                // steps. The enable checks only grey them out at 1 and 5; the resulting value
                // still goes through constrain.
                IconButton(
                    onClick = { constrain(CropSelection(zoom - 0.2f, focusX, focusY)) },
                    enabled = !busy && bitmap != null && zoom > 1f,
                ) {
                    Icon(Icons.Default.ZoomOut, stringResource(R.string.crop_zoom_out))
                }
                IconButton(
                    onClick = { constrain(CropSelection(zoom + 0.2f, focusX, focusY)) },
                    enabled = !busy && bitmap != null && zoom < 5f,
                ) {
                    Icon(Icons.Default.ZoomIn, stringResource(R.string.crop_zoom_in))
                }
            }
            if (avatar) {
                // In avatar mode the save button shows the busy spinner in place of the top-bar
                // check.
                ElsalorButton(
                    stringResource(R.string.crop_save_avatar),
                    { save() },
                    Modifier.fillMaxWidth(),
                    enabled = bitmap != null && !busy,
                    loading = busy,
                )
                ElsalorButton(
                    stringResource(R.string.common_cancel),
                    onCancel,
                    Modifier.fillMaxWidth(),
                    ElsalorButtonVariant.Secondary,
                    enabled = !busy,
                )
            }
        }
    }
}
