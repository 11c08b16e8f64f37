/*
 * Shows a modal bottom sheet where the user reviews picked attachments, adds a caption, and then
 * sends, schedules or cancels. The public sheet holds the caption and flag state, shows one large
 * preview for a single attachment or a numbered horizontal strip for several, and sends every exit
 * through dismissSheet so the hide animation finishes before a callback runs. Previews are chosen
 * by MIME type prefix: images load through Coil, videos get a placeholder with their name, and any
 * other type gets a file row. Crop buttons appear only on images, and only when an edit callback
 * is given, and they report the attachment's zero-based position.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import app.elsalor.messenger.core.designsystem.component.rememberElsalorImageLoader
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

import coil.compose.AsyncImage
import coil.request.ImageRequest

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pre-send preview bottom sheet for picked attachments. Shows a preview of a
 * single item or a horizontal list of several, a caption field, and cancel,
 * optional schedule and send buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentPreviewSheet(
    attachments: List<AttachmentSelection>,
    initialCaption: String = "",
    onSend: (String) -> Unit,
    onCancel: () -> Unit,
    onEditAttachment: ((Int) -> Unit)? = null,
    onSchedule: ((caption: String, scheduledFor: String) -> Unit)? = null
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, so the caption field and
    // buttons are visible without a drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // remember has no key, so caption takes initialCaption only on first composition; later
    // changes to initialCaption are ignored while the sheet stays in composition.
    var caption by remember { mutableStateOf(initialCaption) }
    var showSchedulePicker by remember { mutableStateOf(false) }
    // Set on the first Send tap and never reset here, so Send fires at most once while the sheet
    // is composed.
    var sendRequested by remember { mutableStateOf(false) }
    // first() throws NoSuchElementException on an empty list, so callers must pass at least one
    // attachment; the value is only used in the single-attachment branch.
    val selection = attachments.first()
    ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(ElsalorSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.md)
        ) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, so three attachments select the "other" form with 3 filled in.
            Text(
                text = pluralStringResource(R.plurals.attachment_preview_title, attachments.size, attachments.size),
                style = MaterialTheme.typography.titleMedium
            )
            if (attachments.size == 1) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    AttachmentPreviewContent(selection = selection, modifier = Modifier.fillMaxWidth())
                    // The single preview always has position 0, so the crop callback gets 0;
                    // non-image types and a null callback get no button.
                    if (onEditAttachment != null && selection.mimeType.startsWith("image/")) {
                        EditCropButton(
                            onClick = { onEditAttachment(0) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                        )
                    }
                }
            } else {
                MultiAttachmentPreview(attachments = attachments, onEditAttachment = onEditAttachment)
            }
            ElsalorTextField(
                value = caption,
                onValueChange = { caption = it },
                label = stringResource(R.string.attachment_caption),
                singleLine = false,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm)
            ) {
                // Cancel hides the sheet before onCancel runs, while a swipe or scrim tap reaches
                // onCancel directly through onDismissRequest.
                ElsalorButton(
                    text = stringResource(R.string.chat_action_cancel),
                    onClick = { dismissSheet(scope, sheetState, onCancel) },
                    variant = ElsalorButtonVariant.Secondary,
                    size = ElsalorButtonSize.Medium,
                    modifier = Modifier.weight(1f)
                )
                // Without an onSchedule callback the row has two equal-weight buttons instead of
                // three.
                if (onSchedule != null) {
                    ElsalorButton(
                        text = stringResource(R.string.chat_schedule),
                        onClick = { showSchedulePicker = true },
                        variant = ElsalorButtonVariant.Secondary,
                        size = ElsalorButtonSize.Medium,
                        modifier = Modifier.weight(1f)
                    )
                }
                ElsalorButton(
                    text = stringResource(R.string.attachment_send),
                    onClick = {
                        if (!sendRequested) {
                            // The flag is set before the hide starts, so a second tap during the
                            // animation is ignored instead of sending twice.
                            sendRequested = true
                            dismissSheet(scope, sheetState) {
                                // caption is read when the hide finishes, so the text sent is
                                // whatever the field held then, trimmed; "  hi \n" becomes "hi".
                                onSend(caption.trim())
                            }
                        }
                    },
                    size = ElsalorButtonSize.Medium,
                    modifier = Modifier.weight(1f)
                )
            }
            // onSchedule is checked again here because the flag alone does not prove the callback
            // exists.
            if (showSchedulePicker && onSchedule != null) {
                ScheduleDateTimePicker(
                    onDateSelected = { epochMs ->
                        showSchedulePicker = false
                        if (epochMs > System.currentTimeMillis()) {
                            // Instant.toString gives ISO-8601 in UTC, so epoch 0 becomes
                            // "1970-01-01T00:00:00Z".
                            val iso = Instant.ofEpochMilli(epochMs).toString()
                            // Unlike Send, the caption is captured before the hide starts, so
                            // edits made during the animation are not included.
                            val trimmedCaption = caption.trim()
                            dismissSheet(scope, sheetState) {
                                onSchedule(trimmedCaption, iso)
                            }
                        }
                    },
                    onDismiss = { showSchedulePicker = false }
                )
            }
            Spacer(Modifier.height(ElsalorSpacing.xs))
        }
    }
}

/** Hides the sheet, then runs [onDismissed]. */
@OptIn(ExperimentalMaterial3Api::class)
private fun dismissSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismissed: () -> Unit
) {
    // invokeOnCompletion runs when the launched job ends for any reason, including cancellation,
    // so the callback still runs if the hide is interrupted or the scope is cancelled.
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismissed() }
}

/**
 * Chooses the large single-item preview by MIME prefix: images are fitted into 240dp, videos get a
 * 140dp placeholder, and other types use the file row at its natural height.
 */
@Composable
private fun AttachmentPreviewContent(
    selection: AttachmentSelection,
    modifier: Modifier = Modifier
) {
    val mimeType = selection.mimeType
    when {
        mimeType.startsWith("image/") -> ImagePreview(
            uri = selection.uri,
            modifier = modifier.height(240.dp),
            contentScale = ContentScale.Fit
        )
        mimeType.startsWith("video/") -> VideoPreview(
            fileName = selection.fileName,
            modifier = modifier.height(140.dp)
        )
        else -> FilePreview(
            fileName = selection.fileName,
            mimeType = mimeType,
            modifier = modifier
        )
    }
}

/** Horizontal list of tiles for multiple attachments. */
@Composable
private fun MultiAttachmentPreview(
    attachments: List<AttachmentSelection>,
    onEditAttachment: ((Int) -> Unit)? = null
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm)
    ) {
        // Putting the index in the key keeps keys unique when the same URI is picked twice; one
        // URI at positions 0 and 1 gives keys "uri#0" and "uri#1". Tiles show the index plus one,
        // while the edit wrapper passes the zero-based index.
        itemsIndexed(attachments, key = { i, selection -> "${selection.uri}#$i" }) { index, selection ->
            AttachmentPreviewTile(selection = selection, index = index + 1, onEdit = onEditAttachment?.let { { it(index) } })
        }
    }
}

/**
 * Draws a fixed 112dp square tile: the content fills it and is clipped to rounded corners, a
 * numbered badge sits at the top end, and a small crop button sits at the bottom start for images.
 */
@Composable
internal fun AttachmentPreviewTile(
    selection: AttachmentSelection,
    index: Int,
    onEdit: (() -> Unit)? = null
) {
    Box(
        modifier = Modifier
            .width(112.dp)
            .height(112.dp)
            .clip(RoundedCornerShape(ElsalorRadius.md))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart
    ) {
        when {
            // Crop scaling fills the square and cuts off overflow, unlike the single preview's
            // Fit.
            selection.mimeType.startsWith("image/") -> ImagePreview(
                uri = selection.uri,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            selection.mimeType.startsWith("video/") -> VideoPreview(
                fileName = selection.fileName,
                modifier = Modifier.fillMaxSize()
            )
            else -> FilePreview(
                fileName = selection.fileName,
                mimeType = selection.mimeType,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The badge is padded, then given a circular primary background, then padded again, so the
        // outer padding offsets it from the tile corner and the inner padding spaces the digit
        // inside the circle.
        Text(
            text = index.toString(),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
        // Non-image tiles get no crop button even when an edit callback is given.
        if (onEdit != null && selection.mimeType.startsWith("image/")) {
            EditCropButton(
                onClick = onEdit,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp),
                small = true
            )
        }
    }
}

@Composable
private fun EditCropButton(onClick: () -> Unit, modifier: Modifier = Modifier, small: Boolean = false) {
    // The small variant sets a 28dp button with a 16dp icon, and the default is 36dp with 20dp, so
    // it fits the 112dp tiles; the translucent black container keeps the white icon readable over
    // any photo.
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(if (small) 28.dp else 36.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color.Black.copy(alpha = 0.55f),
            contentColor = Color.White
        )
    ) {
        Icon(
            imageVector = Icons.Default.Crop,
            contentDescription = stringResource(R.string.attachment_crop),
            modifier = Modifier.size(if (small) 16.dp else 20.dp)
        )
    }
}

@Composable
private fun ImagePreview(
    uri: Uri,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // Uses the shared image loader from the design system, so previews use its configuration and
    // not Coil's default loader.
    val imageLoader = rememberElsalorImageLoader()
    // The request is built from the current context with a crossfade, and the clip rounds the
    // image to match the other preview styles.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(uri)
            .crossfade(true)
            .build(),
        contentDescription = stringResource(R.string.attachment_preview),
        imageLoader = imageLoader,
        contentScale = contentScale,
        modifier = modifier.clip(RoundedCornerShape(ElsalorRadius.md))
    )
}

@Composable
private fun VideoPreview(
    fileName: String,
    modifier: Modifier = Modifier
) {
    // No video frame is decoded; the preview is a dark rounded box with an icon and the file name.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ElsalorRadius.md))
            .background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.VideoLibrary,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.White
            )
            Spacer(Modifier.height(8.dp))
            // A blank file name, including one made only of whitespace, falls back to a generic
            // video label.
            Text(
                text = fileName.ifBlank { stringResource(R.string.chat_action_video) },
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.8f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun FilePreview(
    fileName: String,
    mimeType: String,
    modifier: Modifier = Modifier
) {
    // Serves both as the single-item row and, through fillMaxSize, as a tile filler for types that
    // are neither image nor video.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ElsalorRadius.md))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(ElsalorSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.InsertDriveFile,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Column {
            // A blank name falls back to a generic attachment label, and the MIME type below it is
            // always shown as given.
            Text(
                text = fileName.ifBlank { stringResource(R.string.chat_attachment_fallback) },
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = mimeType,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
