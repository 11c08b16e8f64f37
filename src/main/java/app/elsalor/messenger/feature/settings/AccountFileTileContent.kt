/*
 * Draws one account file as a row. A clickable area holds a thumbnail, the file name and a line
 * naming the source chat and time, and an optional open button sits at the trailing end. The
 * canPreview flag decides both what a tap on the tile does and which trailing element appears.
 * AccountFileThumbnail, called from the tile, shows either the loaded picture or an icon for the
 * file type.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountFile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * An extension on ColumnScope, so it can only be called inside a Column; chatNames maps a chat id
 * to the name shown on the source line.
 */
@Composable
internal fun ColumnScope.AccountFileTileContent(
    canPreview: Boolean,
    onPreview: (AccountFile) -> Unit,
    file: AccountFile,
    onOpen: (AccountFile) -> Unit,
    chatNames: Map<String, String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the tile previews the file when possible, otherwise opens it.
        val onTileClick = remember(canPreview, onPreview, file, onOpen) {
            { if (canPreview) onPreview(file) else onOpen(file) }
        }
        // weight(1f) gives this area all the width the open button leaves free. clickable comes
        // before padding, so the padded edge also reacts to taps.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onTileClick)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountFileThumbnail(file)
            // Taking the space between the thumbnail and the chevron lets long names wrap and
            // ellipsize instead of pushing the chevron out of the row.
            Column(modifier = Modifier.weight(1f)) {
                // A name that is blank, such as one made only of spaces, falls back to the generic
                // attachment label.
                Text(
                    text = file.name.ifBlank { stringResource(R.string.management_attachment) },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // An unparseable timestamp is shown as an empty string.
                val createdAt = runCatching {
                    // An Instant has no calendar fields without a zone. Without withZone the
                    // format call would throw, and runCatching would leave every row with no time.
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                        .withLocale(Locale.getDefault())
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.parse(file.createdAt))
                }.getOrDefault("")
                // A chatId that is missing from the map shows the generic chat label rather than
                // the raw id.
                val chatName = chatNames[file.chatId] ?: stringResource(R.string.management_chat)
                // The resource takes the chat name first and the formatted time second.
                Text(
                    text = stringResource(R.string.management_file_source, chatName, createdAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chevron appears only when no preview is possible. In preview mode the open
            // button takes its place.
            if (!canPreview) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.NavigateNext,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (canPreview) {
            // Keyed on onOpen and file, the same click lambda is kept across recompositions.
            IconButton(onClick = remember(onOpen, file) { { onOpen(file) } }) {
                Icon(imageVector = Icons.Filled.OpenInNew, contentDescription = null)
            }
        }
    }
}

/** A 48dp square: the picture itself for images with a media URL, otherwise an icon for the type. */
@Composable
internal fun AccountFileThumbnail(file: AccountFile) {
    // clip comes before background, so both the fill and the cropped picture get the rounded
    // corners.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // An image without a media URL falls through to the image icon below.
        if (file.type == "image" && file.mediaUrl != null) {
            AsyncImage(
                model = file.mediaUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Type matching is exact and case-sensitive; any type not listed gets the generic
            // document icon.
            Icon(
                imageVector = when (file.type) {
                    "image" -> Icons.Filled.Image
                    "video" -> Icons.Filled.Movie
                    "audio" -> Icons.Filled.AudioFile
                    else -> Icons.Filled.Description
                },
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
