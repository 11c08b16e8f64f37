/*
 * Runs a full-screen photo editor that loads the attachment, lets the user rotate it in quarter
 * turns, tilt it by a fine angle and drag a crop frame, then exports the result and passes the new
 * Uri to onDone. The image loads once per sourceUri. Until it arrives, a spinner or the error text
 * shows, with DONE disabled. Once loaded, the rotated bitmap is fitted into the measured stage by
 * fitRect. CropStage turns drags into new crop rectangles through pickDragMode and applyDrag, and
 * paints through drawCropStage. The crop is kept in stage pixels and is handed to
 * exportCroppedImage together with the image rectangle, rotation and angle.
 */
package app.elsalor.messenger.feature.chat.crop

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Full-screen editor for an attached photo: black backdrop, the image fitted
 * into the stage, a draggable crop rectangle with corner handles, a fine tilt
 * slider with reset, a 90° rotate button and CANCEL / DONE in a bottom row.
 */
@Composable
fun AttachmentCropScreen(
    sourceUri: Uri,
    fileNameHint: String,
    onCancel: () -> Unit,
    onDone: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // loaded and loadError are keyed on sourceUri, so a different Uri starts from an empty state,
    // while isWorking is not keyed and survives a Uri change.
    var loaded by remember(sourceUri) { mutableStateOf<LoadedImage?>(null) }
    var loadError by remember(sourceUri) { mutableStateOf<String?>(null) }
    var isWorking by remember { mutableStateOf(false) }

    // Restarts whenever sourceUri changes; a failure whose exception has no message falls back to
    // the fixed text so the error branch below always has something to show.
    LaunchedEffect(sourceUri) {
        val result = runCatching { loadImageForCrop(context, sourceUri) }
        result.onSuccess { loaded = it }
        result.onFailure { loadError = it.message ?: "Failed to load image" }
    }

    // While an export is running this handler is disabled, so back presses are not routed to
    // onCancel mid-save.
    BackHandler(enabled = !isWorking) {
        onCancel()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Swallow taps on the backdrop.
            .pointerInput(Unit) { detectTapGestures { } }
            .windowInsetsPadding(WindowInsets.systemBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val image = loaded
        if (image == null) {
            // Zero-height content with 32dp padding on every side, so this box takes 64dp of
            // height above the centered spinner or error.
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp).height(0.dp))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                if (loadError != null) {
                    // loadError is a delegated local, so it cannot be smart-cast after the null
                    // check; orEmpty only satisfies the String type here.
                    Text(loadError.orEmpty(), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }
            // DONE cannot be pressed until an image is loaded, because there is no crop to export
            // yet.
            BottomBar(
                onCancel = onCancel,
                onDone = {},
                doneEnabled = false,
            )
        } else {
            // rotation counts quarter turns clockwise in 0..3, and fineAngle is the slider tilt in
            // degrees; both reset when a new image is loaded.
            var rotation by remember(image) { mutableIntStateOf(0) }
            var fineAngle by remember(image) { mutableFloatStateOf(0f) }

            val displayedBitmap = remember(image, rotation) {
                // Quarter turn zero reuses the loaded bitmap as is; otherwise a filtered rotated
                // copy is made, e.g. rotation 1 on a 4000x3000 bitmap yields a 3000x4000 one, and
                // it is rebuilt only when image or rotation changes.
                if ((rotation % 4) == 0) image.bitmap else {
                    android.graphics.Matrix().apply { postRotate(90f * (rotation % 4)) }.let { m ->
                        android.graphics.Bitmap.createBitmap(
                            image.bitmap,
                            0,
                            0,
                            image.bitmap.width,
                            image.bitmap.height,
                            m,
                            true,
                        )
                    }
                }
            }

            // Stays IntSize.Zero until the stage Box below is first measured, which keeps
            // imageRectInStage null on the first composition.
            var stageSize by remember { mutableStateOf(IntSize.Zero) }
            // Crop frame in stage pixel coordinates; null means it has not been seeded yet, and
            // the rotate button sets it back to null.
            var cropRect by remember(image) { mutableStateOf<Rect?>(null) }
            val handleRadiusPx = with(density) { 14.dp.toPx() }
            val minCropPx = with(density) { 64.dp.toPx() }

            // Recomputed on every composition from the rotated bitmap size, so after a quarter
            // turn the fitted rectangle swaps its aspect ratio.
            val imageRectInStage = if (stageSize == IntSize.Zero) null else {
                fitRect(
                    contentWidth = displayedBitmap.width.toFloat(),
                    contentHeight = displayedBitmap.height.toFloat(),
                    stageWidth = stageSize.width.toFloat(),
                    stageHeight = stageSize.height.toFloat(),
                    paddingPx = with(density) { 16.dp.toPx() },
                )
            }

            // Seeds the crop to cover the whole fitted image once the stage is measured or after a
            // rotation cleared it; an existing crop is never overwritten here.
            LaunchedEffect(imageRectInStage, rotation) {
                if (imageRectInStage != null && cropRect == null) {
                    cropRect = imageRectInStage
                }
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { stageSize = it },
            ) {
                // Before the seeding effect has run, the frame falls back to the full image
                // rectangle so the first frame already shows an image and a crop.
                val currentCrop = cropRect ?: imageRectInStage
                if (imageRectInStage != null && currentCrop != null) {
                    // The computed value is passed to CropStage as the zoom that drawCropStage
                    // applies around the image center together with the tilt.
                    val scaleForZoom = computeAutoZoom(
                        angleDegrees = fineAngle,
                        stageW = imageRectInStage.width,
                        stageH = imageRectInStage.height,
                        cropW = currentCrop.width,
                        cropH = currentCrop.height,
                    )
                    CropStage(
                        bitmap = displayedBitmap,
                        imgRect = imageRectInStage,
                        cropRect = currentCrop,
                        fineAngle = fineAngle,
                        zoom = scaleForZoom,
                        handleRadiusPx = handleRadiusPx,
                        minCropPx = minCropPx,
                        onCropChanged = { cropRect = it },
                    )
                }
            }

            // A quarter turn also zeroes the tilt and clears the crop, so the seeding effect
            // resets the frame to the whole newly fitted image.
            BottomControls(
                angle = fineAngle,
                onAngleChange = { fineAngle = it },
                onResetAngle = { fineAngle = 0f },
                onRotate90 = {
                    rotation = (rotation + 1) % 4
                    fineAngle = 0f
                    cropRect = null
                },
            )

            BottomBar(
                onCancel = onCancel,
                onDone = {
                    val crop = cropRect
                    if (crop != null && imageRectInStage != null && !isWorking) {
                        isWorking = true
                        // scope comes from rememberCoroutineScope and is cancelled when the screen
                        // leaves composition. On success isWorking stays true, so DONE stays
                        // disabled while onDone takes over.
                        scope.launch {
                            runCatching {
                                exportCroppedImage(
                                    context,
                                    image,
                                    rotation,
                                    fineAngle,
                                    imageRectInStage,
                                    crop,
                                    fileNameHint,
                                )
                            }.onSuccess { onDone(it) }
                                .onFailure {
                                    // A failed export keeps the screen open with the edit intact
                                    // and shows the error, unless the screen was left. isWorking is cleared first.
                                    isWorking = false
                                    if (it !is CancellationException) Toast.makeText(context, it.message ?: "Failed to save image", Toast.LENGTH_SHORT).show()
                                }
                        }
                    }
                },
                doneEnabled = !isWorking,
            )
        }
    }
}

/**
 * Paints the fitted image and crop overlay on a full-size Canvas and turns drag gestures into new
 * crop rectangles reported through onCropChanged.
 */
@Composable
private fun CropStage(
    bitmap: Bitmap,
    imgRect: Rect,
    cropRect: Rect,
    fineAngle: Float,
    zoom: Float,
    handleRadiusPx: Float,
    minCropPx: Float,
    onCropChanged: (Rect) -> Unit,
) {
    // pointerInput is keyed on Unit, so the gesture block would otherwise keep
    // the first `cropRect`/`imgRect`/`onCropChanged` it saw. Read them through
    // rememberUpdatedState so drags always use the latest values.
    val latestCrop = rememberUpdatedState(cropRect)
    val latestImg = rememberUpdatedState(imgRect)
    val latestOnCropChanged = rememberUpdatedState(onCropChanged)

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Chosen once when a drag starts and kept for the whole drag, so a corner drag
                // stays a corner drag even when the finger moves away from that corner.
                var dragMode = DragMode.None
                detectDragGestures(
                    onDragStart = { offset ->
                        dragMode = pickDragMode(offset, latestCrop.value, handleRadiusPx)
                    },
                    onDrag = { change, delta ->
                        val next = applyDrag(dragMode, latestCrop.value, latestImg.value, delta, minCropPx)
                        if (next != latestCrop.value) {
                            // Called only when the clamped result differs, so drags pinned against
                            // the bounds or the minimum size write no state.
                            latestOnCropChanged.value(next)
                        }
                        change.consume()
                    },
                    onDragEnd = { dragMode = DragMode.None },
                    onDragCancel = { dragMode = DragMode.None },
                )
            },
    ) {
        // Draws with the parameters of the current composition, since the draw block reruns
        // whenever they change.
        drawCropStage(
            bitmap = bitmap,
            crop = cropRect,
            bounds = imgRect,
            fineAngle = fineAngle,
            zoom = zoom,
            handleRadius = handleRadiusPx,
        )
    }
}

/**
 * Draws the image scaled into [bounds] and zoomed/rotated around its center,
 * then dims the area outside the crop and draws the crop frame, grid lines
 * and corner handles.
 */
private fun DrawScope.drawCropStage(
    bitmap: Bitmap,
    crop: Rect,
    bounds: Rect,
    fineAngle: Float,
    zoom: Float,
    handleRadius: Float,
) {
    // The Android canvas is used so an android.graphics.Matrix can place the bitmap in one
    // drawBitmap call.
    val drawable = drawContext.canvas.nativeCanvas

    // Draw image with zoom-transform applied (anchored at the center of the
    // image bounds rect, then transformed by rotate+scale).
    val cx = bounds.center.x
    val cy = bounds.center.y
    // A single factor is enough because fitRect scales both axes equally; e.g. a 3000-pixel-wide
    // bitmap in 1000-pixel-wide bounds gets 1/3.
    val scale = bounds.width / bitmap.width
    // post operations apply in order: fit the bitmap into bounds, move the bounds center to the
    // origin, zoom, rotate by fineAngle degrees, then move back, so the bounds center stays fixed
    // under any zoom and tilt.
    val matrix = android.graphics.Matrix().apply {
        postScale(scale, scale)
        postTranslate(bounds.left, bounds.top)
        // Apply angle and zoom around center:
        postTranslate(-cx, -cy)
        postScale(zoom, zoom)
        postRotate(fineAngle)
        postTranslate(cx, cy)
    }
    drawable.drawBitmap(bitmap, matrix, null)

    // Dim everything outside the crop.
    val dim = Color.Black.copy(alpha = 0.55f)
    // Difference clipping leaves only the area outside the crop drawable, so this full-canvas
    // rectangle darkens everything except the crop.
    clipRect(crop.left, crop.top, crop.right, crop.bottom, ClipOp.Difference) {
        drawRect(dim, topLeft = Offset.Zero, size = size)
    }

    // Crop frame border + grid lines.
    drawRect(
        color = Color.White,
        topLeft = crop.topLeft,
        size = Size(crop.width, crop.height),
        style = Stroke(width = 2f),
    )
    val gridColor = Color.White.copy(alpha = 0.5f)
    val gridStroke = Stroke(width = 1f)
    // Rule-of-thirds grid; the loop runs for i = 1 and 2, e.g. a crop from x 100 with width 300
    // gets vertical lines at 200 and 300.
    val thirdW = crop.width / 3f
    val thirdH = crop.height / 3f
    for (i in 1 until 3) {
        drawLine(gridColor, Offset(crop.left + thirdW * i, crop.top), Offset(crop.left + thirdW * i, crop.bottom), gridStroke.width)
        drawLine(gridColor, Offset(crop.left, crop.top + thirdH * i), Offset(crop.right, crop.top + thirdH * i), gridStroke.width)
    }

    // Corner handles: white L-shaped marks pointing into the crop.
    val handleStroke = Stroke(width = 4f)
    // Order is top-left, top-right, bottom-left, bottom-right.
    val corners = listOf(
        crop.topLeft,
        Offset(crop.right, crop.top),
        Offset(crop.left, crop.bottom),
        Offset(crop.right, crop.bottom),
    )
    for (pos in corners) {
        // Each arm points into the crop: left corners reach right and top corners reach down, by
        // handleRadius pixels.
        val dx = if (pos.x == crop.left) handleRadius else -handleRadius
        val dy = if (pos.y == crop.top) handleRadius else -handleRadius
        drawLine(
            color = Color.White,
            start = pos,
            end = Offset(pos.x + dx, pos.y),
            strokeWidth = handleStroke.width,
        )
        drawLine(
            color = Color.White,
            start = pos,
            end = Offset(pos.x, pos.y + dy),
            strokeWidth = handleStroke.width,
        )
    }
}

/**
 * Stateless control strip: the degree label, a tilt slider limited to -45..45 degrees, a reset
 * button and a quarter-turn button, all reporting through callbacks.
 */
@Composable
private fun BottomControls(
    angle: Float,
    onAngleChange: (Float) -> Unit,
    onResetAngle: () -> Unit,
    onRotate90: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = formatDegrees(angle),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Slider(
            value = angle,
            onValueChange = onAngleChange,
            valueRange = -45f..45f,
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Color.White.copy(alpha = 0.4f),
            ),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Enabled only when the angle is not exactly zero, and dimmed to match.
            IconButton(onClick = onResetAngle, enabled = angle != 0f) {
                Icon(
                    Icons.Default.Refresh,
                    "Сбросить наклон",
                    tint = if (angle == 0f) Color.White.copy(alpha = 0.4f) else Color.White,
                )
            }
            // With SpaceBetween this places reset at the left edge and the quarter-turn button at
            // the right.
            Spacer(modifier = Modifier.width(1.dp))
            IconButton(onClick = onRotate90) {
                Text("⟲", color = Color.White)
            }
        }
    }
}

/**
 * CANCEL is always enabled; DONE takes its enabled state from the caller and fades its label to
 * 40% alpha when disabled.
 */
@Composable
private fun BottomBar(onCancel: () -> Unit, onDone: () -> Unit, doneEnabled: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel) { Text("CANCEL") }
        TextButton(onClick = onDone, enabled = doneEnabled) {
            Text(
                "DONE",
                color = if (doneEnabled) androidx.compose.ui.graphics.Color(0xFF1E88E5) else androidx.compose.ui.graphics.Color(0xFF1E88E5).copy(alpha = 0.4f),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Scales the content uniformly to the smaller fit factor inside the stage minus padding, then
 * centers it in the whole stage. Example: 4000x3000 in a 1080x1600 stage with 16px padding gives
 * sx 1048/4000 = 0.262 and sy 1568/3000 ≈ 0.523. It picks 0.262, so the rectangle is 1048x786 at
 * left 16, top 407.
 */
private fun fitRect(contentWidth: Float, contentHeight: Float, stageWidth: Float, stageHeight: Float, paddingPx: Float): Rect {
    val pad = paddingPx * 2
    // The available size is floored at 1 pixel so a stage smaller than twice the padding still
    // gives a positive scale.
    val sx = (stageWidth - pad).coerceAtLeast(1f) / contentWidth
    val sy = (stageHeight - pad).coerceAtLeast(1f) / contentHeight
    val s = minOf(sx, sy)
    val w = contentWidth * s
    val h = contentHeight * s
    val left = (stageWidth - w) / 2f
    val top = (stageHeight - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/**
 * Corner hit boxes are squares reaching 1.5 handle radii each way; corners are tested in a fixed
 * order, so on a small crop with overlapping boxes the top-left wins, and a start outside every
 * box and outside the crop yields None.
 */
private fun pickDragMode(point: Offset, crop: Rect, handleRadius: Float): DragMode {
    val hit = handleRadius * 1.5f
    if (point.near(hit, crop.topLeft)) return DragMode.TopLeft
    if (point.near(hit, Offset(crop.right, crop.top))) return DragMode.TopRight
    if (point.near(hit, Offset(crop.left, crop.bottom))) return DragMode.BottomLeft
    if (point.near(hit, Offset(crop.right, crop.bottom))) return DragMode.BottomRight
    return if (crop.contains(point)) DragMode.Inside else DragMode.None
}

/**
 * A square test on both axes, not a circular distance.
 */
private fun Offset.near(radius: Float, other: Offset): Boolean = abs(x - other.x) <= radius && abs(y - other.y) <= radius

/**
 * Returns a new crop for one drag step. None returns the crop unchanged, Inside translates it and
 * the corner modes move the two edges meeting at that corner.
 */
private fun applyDrag(
    mode: DragMode,
    crop: Rect,
    bounds: Rect,
    delta: Offset,
    minSize: Float,
): Rect = when (mode) {
    DragMode.None -> crop
    DragMode.Inside -> {
        // The step is clamped so the whole rectangle stays inside bounds with its size unchanged;
        // e.g. left 20, bounds left 16 and delta.x -10 gives dx -4.
        val dx = delta.x.coerceIn(bounds.left - crop.left, bounds.right - crop.right)
        val dy = delta.y.coerceIn(bounds.top - crop.top, bounds.bottom - crop.bottom)
        Rect(crop.left + dx, crop.top + dy, crop.right + dx, crop.bottom + dy)
    }
    DragMode.TopLeft -> {
        // Each moved edge stays within bounds and, where bounds allow it, at least minSize from
        // the opposite edge. The opposite corner stays fixed.
        val nl = (crop.left + delta.x).coerceIn(bounds.left, maxOf(bounds.left, crop.right - minSize))
        val nt = (crop.top + delta.y).coerceIn(bounds.top, maxOf(bounds.top, crop.bottom - minSize))
        Rect(nl, nt, crop.right, crop.bottom)
    }
    DragMode.TopRight -> {
        // For right and bottom edges the lower limit is the opposite edge plus minSize, capped at
        // the bound; e.g. left 100 and minSize 64 keeps right at 164 or more unless bounds end
        // earlier.
        val nr = (crop.right + delta.x).coerceIn(minOf(bounds.right, crop.left + minSize), bounds.right)
        val nt = (crop.top + delta.y).coerceIn(bounds.top, maxOf(bounds.top, crop.bottom - minSize))
        Rect(crop.left, nt, nr, crop.bottom)
    }
    DragMode.BottomLeft -> {
        val nl = (crop.left + delta.x).coerceIn(bounds.left, maxOf(bounds.left, crop.right - minSize))
        val nb = (crop.bottom + delta.y).coerceIn(minOf(bounds.bottom, crop.top + minSize), bounds.bottom)
        Rect(nl, crop.top, crop.right, nb)
    }
    DragMode.BottomRight -> {
        val nr = (crop.right + delta.x).coerceIn(minOf(bounds.right, crop.left + minSize), bounds.right)
        val nb = (crop.bottom + delta.y).coerceIn(minOf(bounds.bottom, crop.top + minSize), bounds.bottom)
        Rect(crop.left, crop.top, nr, nb)
    }
}

/**
 * Builds the slider label rounded to one decimal with a comma separator and an explicit sign; e.g.
 * 12.34 gives "+12,3°".
 */
private fun formatDegrees(angle: Float): String {
    // Rounding happens before the sign test, so -0.04 becomes 0 and shows as "0,0°" with no sign.
    val rounded = (angle * 10f).roundToInt() / 10f
    val absText = "%.1f".format(abs(rounded))
    // Any dot from formatting becomes a comma, so the label uses a comma whatever the default
    // locale produces.
    val s = absText.replace('.', ',')
    val sign = when {
        rounded > 0f -> "+"
        rounded < 0f -> "-"
        else -> ""
    }
    return "$sign$s°"
}
