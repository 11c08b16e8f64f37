/*
 * Draws chat attachments in Compose: an upload-progress bubble, a general attachment bubble, a
 * sticker bubble, and the image, video, audio and file content they contain.
 * ElsalorAttachmentBubble picks colors from the MIME type and message direction. It wraps
 * everything in a width-bounded Surface with optional gesture handling, then hands off to one
 * content composable chosen by MIME prefix. Image and video previews start at a 4:3 box and resize
 * to the real media ratio, clamped by mediaAspectRatio, once dimensions are known. Video poster
 * frames are read off the main thread by loadAttachmentVideoThumbnail, which wraps
 * MediaMetadataRetriever and turns any failure into null.
 */
package app.elsalor.messenger.core.designsystem.component

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.R
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.core.designsystem.theme.blue500
import app.elsalor.messenger.core.designsystem.theme.semanticError
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Aspect ratio used until the real dimensions of the media are known.
 */
private const val DefaultMediaAspectRatio = 4f / 3f

/**
 * Lower clamp for media ratios. Tall media is shown no narrower than 3:4, so a 1080x1920 portrait
 * (ratio 0.5625) is laid out at 0.75 and cropped.
 */
private const val MinMediaAspectRatio = 3f / 4f

/**
 * Upper clamp for media ratios. A 3000x1000 panorama (ratio 3.0) is laid out at 16:9 (about 1.78)
 * and cropped at the sides.
 */
private const val MaxMediaAspectRatio = 16f / 9f
/**
 * Width bounds used only for image and video bubbles; every other attachment type gets 160 to 280
 * dp in ElsalorAttachmentBubble.
 */
private val MediaAttachmentMinWidth: Dp = 206.4.dp
private val MediaAttachmentMaxWidth: Dp = 275.2.dp

/**
 * Renders an uploading attachment preview with a progress indicator.
 *
 * Used while an attachment is being uploaded.
 *
 * @param progress The upload progress as a value between `0.0f` and `1.0f`
 * @param fileName The display name of the attachment file
 * @param isOutgoing Whether the message bubble is outgoing
 * @param onCancel Callback when cancel upload is requested
 * @param modifier Modifier to be applied to the bubble
 * @param error Optional error message if upload failed
 * @param onRetry Optional callback to retry a failed upload
 * @param caption Optional caption for the attachment
 */
@Composable
public fun ElsalorUploadProgressBubble(
    progress: Float,
    fileName: String,
    isOutgoing: Boolean,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    onRetry: (() -> Unit)? = null,
    caption: String? = null,
) {
    // Outgoing bubbles take the primary color and incoming ones surfaceVariant; textColor below is
    // chosen as the matching on-color pair.
    val backgroundColor = if (isOutgoing) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    val textColor = if (isOutgoing) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    // The input is clamped before animating, so values like 1.2 or -0.1 never push the bar or
    // percentage outside 0..100. The 180 ms tween smooths jumps between progress updates.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 180),
        label = "uploadProgress",
    )

    val shape = RoundedCornerShape(ElsalorRadius.md)

    // Upload bubbles use fixed 200 to 280 dp bounds whatever the file type, unlike the
    // media-specific widths of ElsalorAttachmentBubble.
    Surface(
        modifier =
            modifier
                .widthIn(min = 200.dp, max = 280.dp),
        shape = shape,
        color = backgroundColor,
    ) {
        Column(
            modifier = Modifier.padding(ElsalorSpacing.sm),
        ) {
            // Header with file name and cancel button
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank file name falls back to the localized uploading label. weight(1f) gives
                // the name only the width left after the cancel button, so long names ellipsize
                // instead of pushing the button off.
                Text(
                    text = fileName.ifBlank { stringResource(R.string.ds_attachment_uploading) },
                    color = textColor,
                    style =
                        MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Medium,
                        ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Cancel sits in the header, so it stays reachable in both the progress state and
                // the error state.
                IconButton(
                    onClick = onCancel,
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.ds_attachment_cancel_upload),
                        tint = textColor,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }

            Spacer(modifier = Modifier.height(ElsalorSpacing.xs))

            // Only null hides the caption here; an empty string still renders an empty Text plus
            // its spacer.
            if (caption != null) {
                Text(
                    text = caption,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                )
                Spacer(modifier = Modifier.height(ElsalorSpacing.xs))
            }

            // Progress bar or error state
            if (error != null) {
                // A non-null error replaces both the progress bar and the percentage. The retry
                // button appears only when onRetry is supplied, so an error without a callback
                // just shows its message.
                Text(
                    text = error,
                    color = textColor,
                    style = MaterialTheme.typography.bodySmall,
                )
                onRetry?.let { retry ->
                    TextButton(onClick = retry) {
                        Text(
                            text = stringResource(R.string.ds_attachment_retry),
                            color = textColor,
                        )
                    }
                }
            } else {
                // On outgoing bubbles the bar is drawn in the text color over a 30%-alpha track of
                // that same color, keeping it visible on the primary background. Incoming bubbles
                // use primary on surfaceVariant.
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color =
                        if (isOutgoing) {
                            textColor
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    trackColor =
                        if (isOutgoing) {
                            textColor.copy(alpha = 0.3f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                    strokeCap = StrokeCap.Round,
                )

                Spacer(modifier = Modifier.height(ElsalorSpacing.xxs))

                // The label follows the animated value and truncates. For example, 0.999 shows
                // 99%, and 100% appears only once the animation reaches exactly 1.0.
                Text(
                    text = "${(animatedProgress * 100).toInt()}%",
                    color = textColor,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.End),
                )
            }
        }
    }
}

/**
 * Renders a message attachment (image, video, audio, or file).
 *
 * Images and videos are displayed as inline previews. Video previews show a
 * play icon over the poster frame. Audio attachments show an inline player and
 * other file types show a file icon with the file name.
 *
 * @param attachmentUrl The URL of the attachment
 * @param mimeType The MIME type of the attachment
 * @param fileName The display name of the attachment file
 * @param isOutgoing Whether the message bubble is outgoing
 * @param isFailed Whether the attachment failed
 * @param onRetry Optional callback to retry a failed attachment
 * @param modifier Modifier to be applied to the bubble
 */
@Composable
public fun ElsalorAttachmentBubble(
    attachmentUrl: String,
    mimeType: String,
    fileName: String,
    isOutgoing: Boolean,
    isFailed: Boolean,
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier,
    isRoundVideo: Boolean = false,
    caption: String? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    replyContent: (@Composable () -> Unit)? = null,
) {
    // Round videos return early. They skip the Surface, colors, gestures, caption, reply content
    // and retry button, and are drawn at a fixed 220 dp with 4 dp padding.
    if (isRoundVideo) {
        ElsalorRoundVideoPlayer(
            videoUrl = attachmentUrl,
            modifier = modifier.padding(4.dp),
            size = 220.dp,
        )
        return
    }
    // MIME checks are case-sensitive prefix matches, so a type such as "Image/png" matches none of
    // them and ends up in the file branch.
    val isAudio = mimeType.startsWith("audio/")
    val isMedia = mimeType.startsWith("image/") || mimeType.startsWith("video/")

    // Audio checks come before the plain direction check, so audio bubbles always get their own
    // container colors; those colors are also passed into the audio player.
    val backgroundColor =
        when {
            isAudio && isOutgoing -> MaterialTheme.colorScheme.primaryContainer
            isAudio -> MaterialTheme.colorScheme.surface
            isOutgoing -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.surfaceVariant
        }

    val textColor =
        when {
            isAudio && isOutgoing -> MaterialTheme.colorScheme.onPrimaryContainer
            isAudio -> MaterialTheme.colorScheme.onSurface
            isOutgoing -> MaterialTheme.colorScheme.onPrimary
            else -> MaterialTheme.colorScheme.onSurface
        }

    // combinedClickable is attached only when at least one handler exists, so bubbles without
    // handlers get no click semantics or ripple. enabled = !isFailed switches off all three
    // gestures on a failed bubble, leaving the separate retry button as the only action.
    val clickModifier =
        if (onClick != null || onLongClick != null || onDoubleClick != null) {
            Modifier.combinedClickable(
                enabled = !isFailed,
                onClick = { onClick?.invoke() },
                onLongClick = onLongClick,
                onDoubleClick = onDoubleClick,
            )
        } else {
            Modifier
        }

    val shape = RoundedCornerShape(ElsalorRadius.md)

    // A failed bubble replaces its background with a 12%-alpha error tint for every direction and
    // type; textColor is still derived from the normal background.
    Surface(
        modifier =
            modifier
                .widthIn(
                    min = if (isMedia) MediaAttachmentMinWidth else 160.dp,
                    max = if (isMedia) MediaAttachmentMaxWidth else 280.dp,
                )
                .then(clickModifier),
        shape = shape,
        color = if (isFailed) semanticError.copy(alpha = 0.12f) else backgroundColor,
    ) {
        Column {
            // The reply preview, when given, is placed above the attachment content inside the
            // same surface and clip.
            replyContent?.invoke()
            // The when is evaluated in order, and audio never reaches the file branch. A blank or
            // unknown mimeType shows the file row.
            when {
                mimeType.startsWith("image/") -> {
                    ImageAttachmentContent(
                        imageUrl = attachmentUrl,
                        isFailed = isFailed,
                        onRetry = onRetry,
                    )
                }

                mimeType.startsWith("video/") -> {
                    VideoAttachmentContent(videoUrl = attachmentUrl)
                }

                mimeType.startsWith("audio/") -> {
                    AudioAttachmentContent(
                        audioUrl = attachmentUrl,
                        mimeType = mimeType,
                        backgroundColor = backgroundColor,
                        textColor = textColor,
                    )
                }

                else -> {
                    FileAttachmentContent(
                        fileName = fileName,
                        textColor = textColor,
                        isFailed = isFailed,
                        onRetry = onRetry,
                    )
                }
            }

            // Show caption if present
            if (!caption.isNullOrBlank()) {
                // Captions that are null, empty or whitespace are skipped. A failed bubble draws
                // the caption in the error color.
                Text(
                    text = caption,
                    color = if (isFailed) semanticError else textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(
                        horizontal = ElsalorSpacing.sm,
                        vertical = ElsalorSpacing.xs,
                    ),
                )
            }

            // The retry icon needs both a failure and a callback. It is right-aligned below the
            // content and caption.
            if (isFailed && onRetry != null) {
                IconButton(
                    onClick = onRetry,
                    modifier =
                        Modifier
                            .align(Alignment.End)
                            .padding(end = ElsalorSpacing.xs, bottom = ElsalorSpacing.xs),
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = stringResource(R.string.ds_attachment_retry),
                        tint = semanticError,
                    )
                }
            }
        }
    }
}

/**
 * The painter is created before layout so its state can decide the box ratio. While loading, or
 * after a load error, the box stays 4:3. After Success it takes the image's clamped ratio, e.g.
 * 1920x1080 becomes about 1.78.
 */
@Composable
private fun ImageAttachmentContent(
    imageUrl: String,
    isFailed: Boolean,
    onRetry: (() -> Unit)?,
) {
    val imageLoader = rememberElsalorImageLoader()
    val context = LocalContext.current
    val painter =
        rememberAsyncImagePainter(
            model =
                ImageRequest.Builder(context)
                    .data(imageUrl)
                    .crossfade(true)
                    .build(),
            imageLoader = imageLoader,
        )
    val painterState = painter.state
    // intrinsicSize is read only from a Success state. An unspecified size reports non-finite
    // dimensions, which mediaAspectRatio rejects, so the 4:3 default applies.
    val intrinsicSize =
        (painterState as? AsyncImagePainter.State.Success)?.painter?.intrinsicSize
    val aspectRatio =
        intrinsicSize
            ?.let { size ->
                mediaAspectRatio(width = size.width, height = size.height)
            } ?: DefaultMediaAspectRatio

    val baseModifier =
        Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(ElsalorRadius.md))
    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Failure takes priority over both the blank-URL spinner and the loaded image. The
            // equal weighted spacers above and below center the icon and label vertically in the
            // aspect-ratio box.
            isFailed -> {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .fillMaxSize()
                            .background(semanticError.copy(alpha = 0.08f)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement =
                        androidx.compose.foundation.layout.Arrangement.spacedBy(ElsalorSpacing.xs),
                ) {
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))
                    Icon(
                        imageVector = Icons.Default.InsertDriveFile,
                        contentDescription = null,
                        tint = semanticError,
                        modifier = Modifier.size(40.dp),
                    )
                    Text(
                        text = stringResource(R.string.ds_attachment_upload_failed),
                        color = semanticError,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))
                }
            }

            // A blank URL is treated as media that is not yet available, so a spinner shows
            // instead of starting an image load.
            imageUrl.isBlank() -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = blue500,
                    strokeWidth = 2.dp,
                )
            }

            else -> {
                // Crop fills the clamped box, so images outside the 3:4 to 16:9 range lose their
                // edges rather than being letterboxed.
                Image(
                    painter = painter,
                    contentDescription = stringResource(R.string.ds_attachment_image_description),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * Preview for video attachments: a poster frame of the video with a play icon
 * centered over it.
 */
@Composable
private fun VideoAttachmentContent(videoUrl: String) {
    // produceState is keyed by videoUrl, so a new URL restarts the thumbnail load. A blank URL
    // yields null without creating a MediaMetadataRetriever.
    val context = LocalContext.current
    val thumbnail by
        produceState<Bitmap?>(initialValue = null, videoUrl) {
            value =
                if (videoUrl.isBlank()) {
                    null
                } else {
                    loadAttachmentVideoThumbnail(context, videoUrl)
                }
        }

    // Copied to a local val so the null checks below can smart-cast it to a non-null Bitmap.
    val loadedThumbnail = thumbnail

    // Use the thumbnail's real dimensions once it has loaded.
    val thumbnailAspectRatio =
        loadedThumbnail
            ?.let { bitmap ->
                mediaAspectRatio(width = bitmap.width.toFloat(), height = bitmap.height.toFloat())
            } ?: DefaultMediaAspectRatio

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(thumbnailAspectRatio)
                .clip(RoundedCornerShape(ElsalorRadius.md))
                .background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) {
        // Blank URL shows a spinner and a loaded frame shows the image. While the frame is
        // loading, or if loading returned null, only the dark background and scrim are visible.
        if (videoUrl.isBlank()) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else if (loadedThumbnail != null) {
            Image(
                bitmap = loadedThumbnail.asImageBitmap(),
                contentDescription =
                    stringResource(R.string.ds_attachment_video_thumbnail_description),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // The scrim is darker (0.4) when there is no frame and lighter (0.22) over a frame,
        // keeping the white play icon readable in both cases.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = if (loadedThumbnail == null) 0.4f else 0.22f)),
        )

        // The play icon is hidden while the URL is blank, so it never overlaps the loading
        // spinner.
        if (videoUrl.isNotBlank()) {
            Icon(
                imageVector = Icons.Default.PlayCircle,
                contentDescription = stringResource(R.string.ds_attachment_video_play),
                tint = Color.White,
                modifier = Modifier.size(MediaPlayIconSize),
            )
        }
    }
}

/**
 * Returns null for zero, negative, NaN or infinite dimensions, and callers then fall back to
 * DefaultMediaAspectRatio. For example, 0x0 gives null, so 4:3 is used, while 800x600 gives 1.33,
 * which is inside the clamp.
 */
private fun mediaAspectRatio(
    width: Float,
    height: Float,
): Float? {
    if (
        !width.isFinite() ||
        !height.isFinite() ||
        width <= 0f ||
        height <= 0f
    ) {
        return null
    }

    return (width / height).coerceIn(
        MinMediaAspectRatio,
        MaxMediaAspectRatio,
    )
}

/**
 * Size of the play overlay icon drawn over video previews.
 */
private val MediaPlayIconSize: Dp = 55.04.dp

private const val MediaPreviewSizeScale = 0.86f

/**
 * Small cropped image preview of an attachment.
 */
@Composable
internal fun ElsalorAttachmentImageThumbnail(
    url: String,
    modifier: Modifier = Modifier,
) {
    // Uses the shared image loader and is marked decorative with a null content description. Crop
    // fills whatever size the caller's modifier gives.
    AsyncImage(
        model = url,
        imageLoader = rememberElsalorImageLoader(),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * Reads one poster frame of the video on the IO dispatcher.
 */
internal suspend fun loadAttachmentVideoThumbnail(
    context: Context,
    videoUrl: String,
): Bitmap? =
    withContext(Dispatchers.IO) {
        // MediaMetadataRetriever does blocking I/O and decoding, so the call moves to
        // Dispatchers.IO; this lets the produceState coroutine call it from composition safely.
        loadVideoThumbnail(context, videoUrl)
    }

/**
 * The URI scheme, lowercased with Locale.ROOT, chooses the setDataSource overload. file, content
 * and android.resource go through the Context and Uri form. Anything else, such as http(s) or a
 * bare path, goes through the String form with an empty header map. Any exception returns null,
 * and release in finally runs on success and failure alike.
 */
private fun loadVideoThumbnail(
    context: Context,
    videoUrl: String,
): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        val uri = Uri.parse(videoUrl)
        when (uri.scheme?.lowercase(Locale.ROOT)) {
            "file", "content", "android.resource" -> retriever.setDataSource(context, uri)
            else -> retriever.setDataSource(videoUrl, emptyMap())
        }
        // First asks for the sync frame closest to time zero. If that returns null, it falls back
        // to the frameAtTime property before giving up with null.
        retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: retriever.frameAtTime
    } catch (_: Exception) {
        null
    } finally {
        retriever.release()
    }
}

@Composable
private fun FileAttachmentContent(
    fileName: String,
    textColor: Color,
    isFailed: Boolean,
    onRetry: (() -> Unit)?,
) {
    // The row keeps the icon fixed and lets the text column take the remaining width through
    // weight(1f).
    Row(
        modifier = Modifier.padding(ElsalorSpacing.sm).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
    ) {
        Icon(
            imageVector = Icons.Default.InsertDriveFile,
            contentDescription = null,
            tint = if (isFailed) semanticError else textColor,
            modifier = Modifier.size(32.dp),
        )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            // A blank name falls back to the localized file label. Names longer than two lines are
            // ellipsized.
            Text(
                text = fileName.ifBlank { stringResource(R.string.ds_attachment_file_fallback) },
                color = if (isFailed) semanticError else textColor,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The failure label is added under the name only when failed; the name and icon also
            // switch to the error color.
            if (isFailed) {
                Text(
                    text = stringResource(R.string.ds_attachment_upload_failed),
                    color = semanticError,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Renders a standalone sticker or GIF message without a chat bubble.
 *
 * @param url The sticker/GIF URL
 * @param format The format identifier of the sticker/GIF
 * @param onClick Optional callback when the sticker is clicked
 * @param onLongClick Optional callback when the sticker is long-clicked
 * @param onDoubleClick Optional callback when the sticker is double-clicked
 * @param modifier Modifier to be applied to the sticker container
 */
@Composable
public fun ElsalorStickerBubble(
    url: String,
    format: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
) {
    // Same gesture rule as ElsalorAttachmentBubble, with no enabled flag, so a sticker with
    // handlers is always clickable.
    val clickModifier =
        if (onClick != null || onLongClick != null || onDoubleClick != null) {
            Modifier.combinedClickable(
                onClick = { onClick?.invoke() },
                onLongClick = onLongClick,
                onDoubleClick = onDoubleClick,
            )
        } else {
            Modifier
        }

    // Stickers get a fixed 160 dp square with no Surface, background or shape.
    Box(
        modifier =
            modifier
                .size(160.dp)
                .then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The sticker fills the square and is passed playVideo = true, with a localized content
        // description.
        ElsalorStickerImage(
            url = url,
            format = format,
            contentDescription = stringResource(R.string.ds_attachment_sticker_description),
            modifier = Modifier.fillMaxSize(),
            playVideo = true,
        )
    }
}

/**
 * Renders the inline audio player of an audio attachment.
 */
@Composable
private fun AudioAttachmentContent(
    audioUrl: String,
    mimeType: String,
    backgroundColor: Color,
    textColor: Color,
) {
    // Forwards the bubble's audio colors as the player's container and content colors, so the
    // player blends with the surrounding surface.
    ElsalorAudioPlayer(
        audioUrl = audioUrl,
        mimeType = mimeType,
        containerColor = backgroundColor,
        contentColor = textColor,
        modifier = Modifier.fillMaxWidth(),
    )
}
