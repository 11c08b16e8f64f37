/*
 * Shows a modal bottom sheet that offers ways to attach content to a chat: camera, photos, videos,
 * any file, and optionally a poll or a shared location. Each source has its own activity-result
 * launcher whose callback turns the returned URIs into AttachmentSelection values and passes them
 * to onAttachmentsPicked in one list. Every launcher callback then hides the sheet and calls
 * onDismiss, even when nothing was picked. All launchers share one sheetState and one coroutine
 * scope, so hiding always goes through the same state. The poll and location rows appear only when
 * their callbacks are supplied.
 */
package app.elsalor.messenger.feature.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import kotlinx.coroutines.launch

/**
 * Nullable callbacks decide which optional rows appear, so callers turn off polls or location by
 * passing nothing rather than by passing a flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentPickerSheet(
    onDismiss: () -> Unit,
    onAttachmentsPicked: (List<AttachmentSelection>) -> Unit,
    onCreatePoll: (() -> Unit)? = null,
    onShareLocation: (() -> Unit)? = null
) {
    // Skipping the partial state makes the sheet open fully expanded, and hide() goes straight to
    // hidden with no half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The camera uses the generic StartActivityForResult contract, so the captured item's URI,
    // MIME type and file name come back as string extras on the result intent, not as a typed
    // result.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cameraUri = result.data?.getStringExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_URI")
        val cameraMimeType = result.data?.getStringExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_MIME_TYPE")
        val cameraFileName = result.data?.getStringExtra("app.elsalor.messenger.feature.chat.extra.ATTACHMENT_CAMERA_FILE_NAME")
        // All four conditions must hold before anything is sent. A cancelled capture returns
        // RESULT_CANCELED, so it only closes the sheet, and a result missing any one extra is
        // dropped the same way.
        if (
            result.resultCode == Activity.RESULT_OK &&
            cameraUri != null &&
            cameraMimeType != null &&
            cameraFileName != null
        ) {
            onAttachmentsPicked(
                listOf(
                    AttachmentSelection(
                        uri = Uri.parse(cameraUri),
                        mimeType = cameraMimeType,
                        fileName = cameraFileName
                    )
                )
            )
        }
        // onDismiss is chained with invokeOnCompletion, so it runs only after the hide animation
        // ends or its coroutine is cancelled. It runs on every camera result, success or not.
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // A cancelled photo picker returns an empty list. The isNotEmpty check then keeps
    // onAttachmentsPicked from being called with no items.
    val pickPhotos = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris.isNotEmpty()) {
            onAttachmentsPicked(
                uris.map { uri ->
                    AttachmentSelection(
                        uri = uri,
                        mimeType = context.contentResolver.getType(uri) ?: "image/*",
                        fileName = resolveAttachmentFileName(context, uri)
                    )
                }
            )
        }
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    val pickVideos = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris.isNotEmpty()) {
            onAttachmentsPicked(
                uris.map { uri ->
                    AttachmentSelection(
                        uri = uri,
                        mimeType = context.contentResolver.getType(uri) ?: "video/*",
                        fileName = resolveAttachmentFileName(context, uri)
                    )
                }
            )
        }
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // Documents come through the storage access framework, which can return URIs from any document
    // provider, not only from media stores.
    val pickFiles = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            onAttachmentsPicked(
                uris.map { uri ->
                    // Try to keep read access to the picked document; failures are ignored.
                    runCatching {
                        // A persistable grant keeps the URI readable after the current grant would
                        // end, for example once the activity finishes. Providers that do not offer
                        // one throw here, and the selection is still built on the temporary grant.
                        context.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                    // The generic binary type is used when the provider cannot name one.
                    AttachmentSelection(
                        uri = uri,
                        mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream",
                        fileName = resolveAttachmentFileName(context, uri)
                    )
                }
            )
        }
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }

    // A swipe-down or a scrim tap calls onDismiss directly, with no extra hide() call, because the
    // sheet handles its own animation for those gestures.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = ElsalorSpacing.lg)
        ) {
            Text(
                text = "Send attachment",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = ElsalorSpacing.lg, vertical = ElsalorSpacing.md)
            )
            HorizontalDivider()

            PickerRow(
                icon = Icons.Filled.PhotoCamera,
                label = "Камера",
                description = "Tap for photo, hold for video",
                onClick = {
                    runCatching {
                        // launch throws ActivityNotFoundException when no activity can handle the
                        // intent, so that case gets its own message. Any other failure gets the
                        // generic one. Either way the sheet stays open, because no hide call is
                        // made.
                        cameraLauncher.launch(AttachmentCameraContract.createIntent(context))
                    }.onFailure { error ->
                        Toast.makeText(
                            context,
                            when (error) {
                                is ActivityNotFoundException -> "Camera is unavailable"
                                else -> "Unable to open camera"
                            },
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
            // The ImageOnly filter limits the system picker to images. The same launcher setup
            // with VideoOnly serves the video row.
            PickerRow(
                icon = Icons.Filled.Image,
                label = "Фото",
                description = "Pick one or more photos from your gallery",
                onClick = {
                    pickPhotos.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }
            )
            PickerRow(
                icon = Icons.Filled.VideoLibrary,
                label = "Видео",
                description = "Pick one or more videos from your gallery",
                onClick = {
                    pickVideos.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.VideoOnly
                        )
                    )
                }
            )
            PickerRow(
                icon = Icons.Filled.AttachFile,
                label = "Файл",
                description = "Pick any file",
                onClick = { pickFiles.launch(arrayOf("*/*")) }
            )
            // The poll row is composed only when a callback exists, so the list of rows changes
            // with the arguments.
            if (onCreatePoll != null) {
                // onCreatePoll runs right after the hide starts, not after it finishes. The
                // caller's poll UI therefore appears while the sheet is still animating, and
                // onDismiss follows later. The location row below works the same way.
                PickerRow(
                    icon = Icons.Filled.BarChart,
                    label = stringResource(R.string.chat_poll_create),
                    description = stringResource(R.string.chat_poll_create_description),
                    onClick = {
                        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
                        onCreatePoll()
                    }
                )
            }
            if (onShareLocation != null) {
                PickerRow(
                    icon = Icons.Filled.Place,
                    label = stringResource(R.string.location_share_action),
                    description = stringResource(R.string.location_share_title),
                    onClick = {
                        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
                        onShareLocation()
                    }
                )
            }
        }
    }
}

private fun resolveAttachmentFileName(context: android.content.Context, uri: Uri): String {
    return context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 when the column is absent, and moveToFirst is false on an
        // empty cursor. Each of these, like a null value, yields null so the fallbacks apply.
        if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getString(index) else null
    } ?: uri.lastPathSegment ?: "attachment"
}

/**
 * The whole row, not only the icon, takes the tap. The icon has a null contentDescription because
 * the label text beside it already names the action for accessibility.
 */
@Composable
private fun PickerRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    description: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = ElsalorSpacing.lg, vertical = ElsalorSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(28.dp)
        )
        // The spacer gives a fixed gap between icon and text so all rows line up whatever the
        // label length.
        Spacer(Modifier.size(ElsalorSpacing.md))
        Column {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
