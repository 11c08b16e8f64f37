/*
 * Shows a modal bottom sheet where the user adds stickers to a personal pack, either by picking an
 * image from the gallery or by importing a pack from a Telegram link, and removes stickers already
 * in that pack. The main composable keeps all state in remembered variables. It loads the pack
 * once, then runs each upload, import or delete in a coroutine, setting a busy flag first and
 * clearing it in a finally block so the controls come back on failure too. Results go to one
 * shared snackbar host, and onPacksChanged follows every successful change. The private
 * composables only draw what they are given and pass clicks back up, while the two plain helpers
 * derive the format and pixel size handed to onAddCustomSticker.
 */
package app.elsalor.messenger.core.designsystem.component

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Bottom sheet for managing custom stickers:
 * - Upload a new sticker image from gallery
 * - Import a Telegram sticker pack by URL
 * - View existing custom stickers and delete them
 *
 * All network operations are delegated to callbacks: [onUploadMedia], [onAddCustomSticker],
 * [onGetCustomPack], [onImportFromTelegram], and [onDeleteSticker].
 */
@Composable
fun ElsalorStickerManagerSheet(
    onGetCustomPack: suspend () -> StickerPack?,
    onUploadMedia: suspend (uri: Uri, contentType: String, onProgress: (Float) -> Unit) -> String?,
    onAddCustomSticker: suspend (url: String, format: String, width: Int?, height: Int?, emoji: String?) -> StickerPack?,
    onDeleteSticker: suspend (stickerId: String) -> Unit,
    onImportFromTelegram: suspend (url: String) -> StickerPack?,
    onPacksChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Coroutines launched here are tied to the sheet's composition and are cancelled when the
    // sheet leaves it.
    val scope = rememberCoroutineScope()
    // Captured once so the gallery callback can use its content resolver to read the MIME type and
    // the image bounds.
    val context = LocalContext.current
    // Shared by every action. showSnackbar suspends until the message goes away, so code after it
    // in the same coroutine, including the finally blocks that clear busy flags, runs only
    // afterwards.
    val snackbarHostState = remember { SnackbarHostState() }

    // Custom pack state
    var customPack by remember { mutableStateOf<StickerPack?>(null) }
    // Starts true so the first frame shows the spinner, not an empty section, before the load
    // effect has run.
    var isLoadingPack by remember { mutableStateOf(true) }

    // Upload state
    var uploadProgress by remember { mutableFloatStateOf(0f) }
    // While true, both action cards are disabled and the progress bar is shown.
    var isUploading by remember { mutableStateOf(false) }

    // Telegram import state
    var showTelegramImport by remember { mutableStateOf(false) }
    // Holds the raw typed text; it is trimmed only when an import starts.
    var telegramUrl by remember { mutableStateOf("") }
    // Disables both action cards and locks the input panel while an import runs.
    var isImporting by remember { mutableStateOf(false) }

    // Deleting state
    var deletingStickerId by remember { mutableStateOf<String?>(null) }

    // Load custom pack on first show
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the pack is fetched once each time the sheet enters composition, not
        // on every recomposition.
        isLoadingPack = true
        // runCatching turns any failure into null, which the grid section treats like an empty
        // pack, so a failed load shows no stickers and no error.
        customPack = runCatching { onGetCustomPack() }.getOrNull()
        isLoadingPack = false
    }

    // Gallery picker
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The launcher result arrives on the main thread; the upload itself suspends inside this
        // coroutine so the UI keeps updating progress.
        scope.launch {
            try {
                // Set inside the coroutine, so the cards stay enabled until this first step runs.
                isUploading = true
                uploadProgress = 0f
                // Determine content type and format
                val contentType = context.contentResolver.getType(uri) ?: "image/png"
                // A resolver with no type falls back to image/png. Branches match by substring in
                // order: image/gif gives animated through detectStickerFormat, image/jpeg or
                // image/webp give static, video/mp4 reaches the last branch and gives video, and
                // an unlisted type such as image/heic keeps its own MIME type with static.
                val (mimeType, format) = when {
                    contentType.contains("gif") -> "image/gif" to detectStickerFormat("image/gif", null)
                    contentType.contains("png") -> "image/png" to "static"
                    contentType.contains("jpeg") || contentType.contains("jpg") -> "image/jpeg" to "static"
                    contentType.contains("webp") -> "image/webp" to "static"
                    else -> contentType to detectStickerFormat(contentType, null)
                }
                // Upload media
                val mediaUrl = onUploadMedia(uri, mimeType) { progress ->
                    uploadProgress = progress
                }
                // A null URL means no uploaded file. return@launch still runs the finally block,
                // so the busy flag and progress are reset.
                if (mediaUrl == null) {
                    snackbarHostState.showSnackbar("Не удалось загрузить файл")
                    return@launch
                }
                // Detect image dimensions from URI
                val dims = detectImageDimensions(context, uri)
                // Add as custom sticker
                val updatedPack = onAddCustomSticker(mediaUrl, format, dims.first, dims.second, null)
                // The dimensions from detectImageDimensions are never null here, although the
                // callback accepts null, and emoji is always null. A returned pack replaces the
                // shown one whole, so the grid shows exactly what the callback gave back.
                if (updatedPack != null) {
                    customPack = updatedPack
                    onPacksChanged()
                    snackbarHostState.showSnackbar("Стикер добавлен")
                } else {
                    snackbarHostState.showSnackbar("Не удалось добавить стикер")
                }
            } catch (_: Exception) {
                // Any exception from the resolver, the upload or the add step ends here with one
                // generic message.
                snackbarHostState.showSnackbar("Ошибка при загрузке стикера")
            } finally {
                // Resetting progress to zero stops the next upload's bar from starting at the
                // previous value.
                isUploading = false
                uploadProgress = 0f
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // The content takes at most three quarters of the available height. The snackbar host is
        // layered over the bottom of this same Box, so messages appear on top of the sheet
        // content.
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.75f)) {
            // The vertical scroll lets the cards, the import panel and the grid grow past the
            // height bound set by the Box above.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.md),
            ) {
                // Title
                Text(
                    text = "Добавить стикеры",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = ElsalorSpacing.xs),
                )

                // Upload from gallery
                ManagerActionCard(
                    icon = ComposableSingletonsStickerManagerSheet.cloudUploadIcon,
                    title = "Загрузить стикер",
                    subtitle = "PNG, JPG, WebP, GIF из галереи",
                    enabled = !isUploading && !isImporting,
                    onClick = { galleryLauncher.launch("image/*") },
                )

                // Upload progress
                if (isUploading) {
                    // Drawn only while uploading. The progress lambda reads the state when the bar
                    // draws, so callback updates move the bar.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        LinearProgressIndicator(
                            progress = { uploadProgress },
                            modifier = Modifier.fillMaxWidth(),
                            strokeCap = StrokeCap.Round,
                        )
                        // The percentage is truncated, not rounded: 0.427 shows 42, and 0.999
                        // shows 99 until the bar disappears.
                        Text(
                            text = "Загрузка... ${(uploadProgress * 100).toInt()}%",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // Import Telegram pack
                ManagerActionCard(
                    icon = ComposableSingletonsStickerManagerSheet.sendIcon,
                    title = "Импорт из Telegram",
                    subtitle = "По ссылке t.me/addstickers/...",
                    enabled = !isUploading && !isImporting,
                    onClick = { showTelegramImport = !showTelegramImport },
                )

                // Telegram URL input (expandable)
                if (showTelegramImport) {
                    // Opened and closed by the second card. Collapsing through that card keeps the
                    // typed text, while Cancel or a successful import clears it.
                    TelegramImportInput(
                        url = telegramUrl,
                        onUrlChange = { telegramUrl = it },
                        isLoading = isImporting,
                        onImport = {
                            val trimmedUrl = telegramUrl.trim()
                            if (trimmedUrl.isBlank()) return@TelegramImportInput
                            scope.launch {
                                // Set before the try, so the finally block always undoes it,
                                // whatever the outcome.
                                isImporting = true
                                try {
                                    val result = onImportFromTelegram(trimmedUrl)
                                    if (result != null) {
                                        // onPacksChanged runs before the message, so closing the
                                        // sheet while it shows still reloads the packs. Because
                                        // showSnackbar suspends, clearing the text and collapsing
                                        // the panel wait until the message is gone.
                                        onPacksChanged()
                                        snackbarHostState.showSnackbar("Пакет «${result.name}» импортирован")
                                        telegramUrl = ""
                                        showTelegramImport = false
                                    } else {
                                        snackbarHostState.showSnackbar("Не удалось импортировать пакет")
                                    }
                                } catch (e: Exception) {
                                    // Unlike the other actions, this shows the exception message,
                                    // with a fixed fallback word when the message is null.
                                    snackbarHostState.showSnackbar("Ошибка: ${e.message ?: "неизвестная"}")
                                } finally {
                                    isImporting = false
                                }
                            }
                        },
                        onCancel = {
                            showTelegramImport = false
                            telegramUrl = ""
                        },
                    )
                }

                // Existing custom stickers grid
                val stickers = customPack?.stickers ?: emptyList()

                // The spinner takes priority. Once loading ends, an empty or missing pack shows
                // neither the heading nor the grid.
                if (isLoadingPack) {
                    Box(modifier = Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                } else if (stickers.isNotEmpty()) {
                    Text(
                        text = "Мои стикеры",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    CustomStickerGrid(
                        stickers = stickers,
                        deletingId = deletingStickerId,
                        onDelete = { sticker ->
                            scope.launch {
                                // Only the sticker being removed is marked, and its cell swaps the
                                // delete button for a spinner.
                                deletingStickerId = sticker.id
                                try {
                                    // The local list is filtered only after this returns without
                                    // throwing, so a failed delete leaves the sticker visible.
                                    // Reading customPack again after the suspension filters the
                                    // latest pack, not the one captured at click time.
                                    onDeleteSticker(sticker.id)
                                    // Drop the deleted sticker from the shown pack
                                    customPack = customPack?.let { pack ->
                                        pack.copy(stickers = pack.stickers.filter { it.id != sticker.id })
                                    }
                                    onPacksChanged()
                                    snackbarHostState.showSnackbar("Стикер удалён")
                                } catch (_: Exception) {
                                    snackbarHostState.showSnackbar("Не удалось удалить стикер")
                                } finally {
                                    // Cleared after success or failure alike.
                                    deletingStickerId = null
                                }
                            }
                        },
                    )
                }

                // Bottom padding for snackbar
                Spacer(Modifier.height(ElsalorSpacing.lg))
            }

            // Snackbar host
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = ElsalorSpacing.md),
            )
        }
    }
}

// -- Sub-components --

@Composable
private fun ManagerActionCard(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Both the click handling and the colour follow enabled: a disabled card is drawn at half
    // opacity and ignores taps.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = ElsalorRadius.md.let { RoundedCornerShape(it) },
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (enabled) 1f else 0.5f),
    ) {
        Row(
            modifier = Modifier.padding(ElsalorSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            // weight(1f) gives the text column the rest of the row after the icon, so long
            // subtitles wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Inline panel for typing a pack link. It holds no state and only reports text edits and button
 * presses. The field and both buttons lock while loading, and Import also needs non-blank text.
 */
@Composable
private fun TelegramImportInput(
    url: String,
    onUrlChange: (String) -> Unit,
    isLoading: Boolean,
    onImport: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ElsalorRadius.md.let { RoundedCornerShape(it) },
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(ElsalorSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
        ) {
            ElsalorOutlinedTextField(
                value = url,
                onValueChange = onUrlChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                placeholder = { Text("https://t.me/addstickers/PackName") },
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                FilledTonalButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading,
                ) {
                    Text("Отмена")
                }
                Button(
                    onClick = onImport,
                    modifier = Modifier.weight(1f),
                    enabled = url.isNotBlank() && !isLoading,
                ) {
                    // While loading, a small spinner in the button's content colour sits before
                    // the label, and the label stays visible.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(ElsalorSpacing.xs))
                    }
                    Text("Импортировать")
                }
            }
        }
    }
}

/**
 * Lays stickers out in rows of four cells of equal weight, built with plain Row and Column so
 * everything sits inside the parent's vertical scroll.
 */
@Composable
private fun CustomStickerGrid(
    stickers: List<Sticker>,
    deletingId: String?,
    onDelete: (Sticker) -> Unit,
) {
    val cols = 4
    // Ceiling division: 9 stickers give (9 + 3) / 4 = 3 rows, 8 give exactly 2, and an empty list
    // gives none.
    val rowCount = (stickers.size + cols - 1) / cols
    Column(verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs)) {
        for (row in 0 until rowCount) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // Every row loops over all four columns. Slots past the end become weighted
                // spacers so cells in a short last row keep the same width as in full rows; for 9
                // stickers, the third row holds one sticker and three spacers.
                for (col in 0 until cols) {
                    val idx = row * cols + col
                    if (idx < stickers.size) {
                        val sticker = stickers[idx]
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            CustomStickerCell(
                                sticker = sticker,
                                isDeleting = deletingId == sticker.id,
                                onDelete = { onDelete(sticker) },
                            )
                        }
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A square cell showing the sticker image with its emoji drawn faintly over it. It also shows
 * either a small delete button in the top-right corner or, while its own deletion runs, a dimming
 * scrim with a spinner.
 */
@Composable
private fun CustomStickerCell(
    sticker: Sticker,
    isDeleting: Boolean,
    onDelete: () -> Unit,
) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(ElsalorRadius.sm.let { RoundedCornerShape(it) })
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)),
        contentAlignment = Alignment.Center,
    ) {
        // The format comes from isAnimated alone, so a sticker the upload path marked as video is
        // rendered with the static format. A blank emoji falls back to a generic description.
        ElsalorStickerImage(
            url = sticker.url,
            format = if (sticker.isAnimated) "animated" else "static",
            contentDescription = sticker.emoji.ifBlank { "Стикер" },
            modifier = Modifier.fillMaxSize().padding(4.dp),
            imageSizePx = 240,
        )
        if (sticker.emoji.isNotBlank()) {
            Text(
                text = sticker.emoji,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The delete button is not drawn while this sticker's deletion runs, so the same cell
        // cannot start a second delete for it.
        if (isDeleting) {
            Box(
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // Delete button overlay
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .combinedClickable(onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Удалить",
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}

/** Detect the actual pixel dimensions of an image from its Uri. */
internal fun detectImageDimensions(context: Context, uri: Uri): Pair<Int, Int> {
    // inJustDecodeBounds makes decodeStream read only the image header and fill outWidth and
    // outHeight without allocating pixels.
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    try {
        // A null stream skips decoding and leaves the bounds unset; use closes the stream after
        // the header read.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }
    } catch (_: Exception) {
        // Fallback: use defaults
        return Pair(512, 512)
    }
    // Each side falls back on its own when not positive, whether from a failed decode or an
    // unopened stream; a result of 640 by 0 becomes 640 by 512.
    val width = options.outWidth.takeIf { it > 0 } ?: 512
    val height = options.outHeight.takeIf { it > 0 } ?: 512
    return Pair(width, height)
}

/** Map a MIME type and optional file name to a sticker format: "animated", "video" or "static". */
internal fun detectStickerFormat(mimeType: String, filename: String?): String {
    // substringAfterLast with an empty default gives "" when there is no dot, and a null name also
    // gives "". Locale.ROOT keeps the lowercasing the same on every device locale.
    val ext = filename?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: ""
    // Order matters: the tgs extension wins first, then webm or any video/ MIME type, then gif.
    // For example, video/webm with the name a.gif returns video, and anything unmatched is static.
    if (ext == "tgs") return "animated"
    if (ext == "webm" || mimeType.startsWith("video/")) return "video"
    if (mimeType == "image/gif" || ext == "gif") return "animated"
    return "static"
}
