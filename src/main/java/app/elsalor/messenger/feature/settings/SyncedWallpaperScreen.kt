/*
 * Lets the user edit the synced wallpaper for the account default or for one chat, in a chosen
 * scope. Controller state is collected for the current snapshot and device wallpapers, while a
 * local draft is built from a colour swatch, a picked photo (WallpaperPickJob) or a crop
 * (PhotoCropScreen then usePhoto). Each time a draft is made, the revisions of the current
 * snapshot are captured in bases, and apply sends the draft with the base matching the scope so
 * the controller can reject stale edits. Held temporary files live in one-slot arrays and are
 * released by wallpaperFileCleanup when the screen leaves composition. A refresh runs at start and
 * again whenever attempt is bumped by the retry button.
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.ChatWallpapers
import app.elsalor.messenger.core.common.model.WallpaperController
import app.elsalor.messenger.core.common.model.WallpaperDraft
import app.elsalor.messenger.core.common.model.WallpaperOperationException
import app.elsalor.messenger.core.common.model.WallpaperScope
import app.elsalor.messenger.core.common.model.WallpaperSnapshot
import app.elsalor.messenger.core.common.model.resolveWallpaper
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.File

/** Wallpaper colours, as the #rrggbb the server stores. */
internal val WallpaperColors = listOf("#DCE8F7", "#DDF3E8", "#E9E1F7", "#F3E9D7", "#F7DDE4", "#2B3038")

/** The revision a save in this scope is based on: the account default, or the chat's own entry. */
internal fun wallpaperBaseRevision(bases: WallpaperBases, chatId: String?, scope: WallpaperScope): Long = when {
    // With no chat the scope is ignored and the global revision is used; for chat "c1" with scope
    // Self or Device the else branch picks personal, and only Everyone picks shared.
    chatId == null -> bases.global
    scope == WallpaperScope.Everyone -> bases.shared
    else -> bases.personal
}

/**
 * Missing entries count as revision 0, so a null snapshot or a chat with no wallpaper yields bases
 * of 0, 0 and 0.
 */
private fun basesOf(snapshot: WallpaperSnapshot?, chat: ChatWallpapers) = WallpaperBases(
    global = snapshot?.global?.revision ?: 0L,
    personal = chat.personal?.revision ?: 0L,
    shared = chat.shared?.revision ?: 0L,
)

/**
 * Synced wallpapers: the account default (chatId null) or one chat's, for me, for both of us, or
 * only on this device. A draft (colour or cropped photo) is applied against the revision it was
 * based on, so a change made meanwhile elsewhere is reported as a conflict instead of overwritten.
 */
@Composable
fun SyncedWallpaperScreen(
    controller: WallpaperController,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    chatId: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sync by controller.state.collectAsState()
    val snapshot = sync.snapshot
    // When no entry matches, an empty ChatWallpapers keyed by chatId, or an empty string, stands
    // in, so bases read 0 for it.
    val chat = snapshot?.chats?.firstOrNull { it.chatId == chatId } ?: ChatWallpapers(chatId.orEmpty())
    // One-slot arrays keep the current photo file and the crop input file across recompositions
    // without triggering recomposition; both arrays go to wallpaperFileCleanup on dispose.
    val heldFile = remember { arrayOfNulls<File>(1) }
    val cropInput = remember { arrayOfNulls<File>(1) }
    // hasDraft compares against a default WallpaperDraft, so any field differing from the default
    // counts as an unsaved draft.
    val draft = remember { mutableStateOf(WallpaperDraft()) }
    // Stays at zeros until a colour or photo draft captures the snapshot's revisions.
    val bases = remember { mutableStateOf(WallpaperBases(0L, 0L, 0L)) }
    val original = remember { mutableStateOf<Uri?>(null) }
    val crop = remember { mutableStateOf<WallpaperCropFrame?>(null) }
    val previewPath = remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<Int?>(null) }
    val succeeded = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val cropSource = remember { mutableStateOf<String?>(null) }
    // The account default starts in Self scope, a chat in Everyone.
    var wallpaperScope by remember { mutableStateOf(if (chatId == null) WallpaperScope.Self else WallpaperScope.Everyone) }
    var refreshFailed by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // Used as the LaunchedEffect key below: each increment cancels and restarts the refresh.
    var attempt by remember { mutableStateOf(0) }
    // Width over height of the screen in dp, for example 411 / 891 ≈ 0.46; coerceAtLeast(1) keeps
    // a zero height from dividing by zero. The pick job and crop screen both use it.
    val aspect = LocalConfiguration.current.let { it.screenWidthDp.toFloat() / it.screenHeightDp.coerceAtLeast(1) }
    val hasDraft = draft.value != WallpaperDraft()
    // Remembered once; it captures the state holders themselves, not their values, so it stays
    // valid across recompositions.
    val clearDraft = remember { syncedWallpaperClearDraftAction(heldFile, draft, bases, original, crop, previewPath, failure, succeeded) }
    // The Unit key runs this once, and the result wallpaperFileCleanup returns is disposed when
    // the screen leaves composition.
    DisposableEffect(Unit) { wallpaperFileCleanup(heldFile, cropInput) }
    LaunchedEffect(attempt) {
        refreshFailed = false
        // Cancellation is rethrown so leaving the screen or retrying does not show a refresh
        // error; any other exception only sets the flag.
        try { refreshWallpaper(controller) } catch (error: CancellationException) { throw error } catch (_: Exception) { refreshFailed = true }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val current = snapshot ?: return@rememberLauncherForActivityResult
        // A null uri means the picker was cancelled; busy is set before launching so a second
        // result cannot start a parallel job.
        if (uri != null && !busy.value) {
            busy.value = true
            scope.launch { WallpaperPickJob(context, uri, aspect, heldFile, previewPath, original, draft.value, crop, draft, succeeded, current, chat, bases, failure, busy).run() }
        }
    }
    // stringResource can only be called during composition, so the success text is resolved here
    // for the scope shown at that moment and later read inside the coroutine.
    val savedMessage = stringResource(
        when {
            wallpaperScope == WallpaperScope.Device -> R.string.wallpaper_saved_device
            chatId == null -> R.string.wallpaper_saved_account
            wallpaperScope == WallpaperScope.Everyone -> R.string.wallpaper_saved_chat
            else -> R.string.wallpaper_saved_self
        },
    )

    // Guards on busy so taps during a save are ignored, and clears old messages before the
    // request.
    fun apply(value: WallpaperDraft) {
        if (busy.value) return
        busy.value = true
        failure.value = null
        succeeded.value = null
        scope.launch {
            try {
                // The account default goes by the empty chat id, the key the device store uses for it too.
                controller.update(chatId.orEmpty(), wallpaperScope, value, wallpaperBaseRevision(bases.value, chatId, wallpaperScope))
                clearDraft()
                // clearDraft also receives the succeeded holder, so the success text is written
                // only after it has run.
                succeeded.value = savedMessage
            } catch (error: CancellationException) {
                throw error
            } catch (error: WallpaperOperationException) {
                // 409 is a conflict with a newer revision, 403 means the user may not change this
                // wallpaper, and any other status shows the generic save error.
                failure.value = when (error.status) {
                    409 -> R.string.wallpaper_conflict
                    403 -> R.string.wallpaper_forbidden
                    else -> R.string.wallpaper_save_error
                }
            } catch (_: Exception) {
                failure.value = R.string.wallpaper_save_error
            } finally {
                // Runs after success, failure and cancellation alike, so the screen never stays
                // busy.
                busy.value = false
            }
        }
    }

    // While a crop source is set, the crop screen replaces this whole screen; the early return
    // also skips the back handler and dialogs below.
    cropSource.value?.let { source ->
        PhotoCropScreen(
            source = Uri.parse(source),
            avatar = false,
            aspect = aspect,
            onCancel = { cropSource.value = null },
            onCropped = { file ->
                cropSource.value = null
                usePhoto(heldFile, draft.value, previewPath, original, crop, draft, snapshot ?: WallpaperSnapshot(0L), chat, bases, succeeded, failure, file, original.value ?: Uri.parse(source), crop.value)
            },
            modifier = modifier,
            initialFrame = crop.value,
            onFrameSaved = { crop.value = it },
        )
        return
    }
    // Back is intercepted only while a draft exists; otherwise it passes to the default handling.
    BackHandler(enabled = hasDraft) { confirmLeave = true }
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(if (chatId == null) R.string.walls_account else R.string.walls_chat),
            navigationIcon = { IconButton(onClick = { if (hasDraft) confirmLeave = true else onBack() }, content = SettingsScreenSingletons.appearanceBackIcon) },
        )
        // Shown for either a local save or pick in progress or a controller load.
        if (busy.value || sync.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both a local refresh failure and the controller's own error flag show the same retry
            // row.
            if (refreshFailed || sync.error) {
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.wallpaper_refresh_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                        // Bumping attempt reruns the refresh effect.
                        TextButton(onClick = { attempt++ }, content = ComposableSingletonsSyncedWallpaperScreenKt.retryText)
                    }
                }
            }
            item {
                // The device wallpapers are passed in so the current source can read as device
                // when a device-only wallpaper applies.
                val resolved = resolveWallpaper(snapshot, chatId, direct = true, device = sync.deviceWallpapers)
                SettingsTileCard {
                    SettingsTileRow(
                        title = stringResource(R.string.walls_current),
                        value = stringResource(
                            when (resolved.source) {
                                "device" -> R.string.walls_device
                                "personal" -> R.string.walls_personal
                                "shared" -> R.string.walls_shared
                                else -> if (resolved.wallpaper != null) R.string.walls_account_source else R.string.walls_standard
                            },
                        ),
                    )
                    // The saved colour is the preview's fallback when the draft has no colour.
                    WallpaperPreview(draft.value, previewPath.value, resolved.wallpaper?.color)
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.walls_scope))
                SettingsTileCard {
                    // The account default offers no Everyone scope; a chat offers all three.
                    val scopes = if (chatId == null) {
                        listOf(WallpaperScope.Self to R.string.walls_account, WallpaperScope.Device to R.string.walls_device)
                    } else {
                        listOf(WallpaperScope.Everyone to R.string.walls_everyone, WallpaperScope.Self to R.string.walls_self, WallpaperScope.Device to R.string.walls_device_chat)
                    }
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        scopes.forEach { (value, label) -> ElsalorFilterPill(stringResource(label), wallpaperScope == value, { wallpaperScope = value }) }
                    }
                    Text(
                        stringResource(
                            when (wallpaperScope) {
                                WallpaperScope.Everyone -> R.string.walls_shared_hint
                                // Self has separate hints for the account default and for a chat.
                                WallpaperScope.Self -> if (chatId == null) R.string.wallpaper_account_hint else R.string.walls_self_hint
                                WallpaperScope.Device -> R.string.walls_device_hint
                            },
                        ),
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.walls_color))
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    WallpaperColors.forEach { hex ->
                        Box(
                            Modifier.padding(2.dp).height(40.dp).clip(RoundedCornerShape(10.dp)).background(Color(android.graphics.Color.parseColor(hex)))
                                .padding(horizontal = 20.dp),
                        ) {
                            // Picking a colour discards any photo draft, deleting its held file
                            // and preview, and captures fresh bases from the current snapshot.
                            TextButton(onClick = {
                                heldFile[0]?.delete()
                                heldFile[0] = null
                                previewPath.value = null
                                draft.value = WallpaperDraft(color = hex)
                                bases.value = basesOf(snapshot, chat)
                            }) { Text(if (draft.value.color == hex) "✓" else " ") }
                        }
                    }
                }
            }
            item {
                SettingsTileCard {
                    // Disabled while busy and before the snapshot loads, the same conditions the
                    // picker callback checks.
                    SettingsTileRow(title = stringResource(R.string.walls_photo), subtitle = stringResource(R.string.wallpaper_file_hint), onClick = { picker.launch("image/*") }, enabled = !busy.value && snapshot != null, showChevron = true)
                    // The crop row appears for a photo draft, whether it holds image data or an
                    // image id.
                    if (draft.value.imageData != null || draft.value.imageId != null) {
                        SettingsTileDivider(16.dp)
                        SettingsTileRow(
                            title = stringResource(R.string.wallpaper_crop_photo),
                            onClick = {
                                val picked = original.value
                                if (picked != null) {
                                    // A photo picked in this session is cropped straight from its
                                    // Uri.
                                    cropSource.value = picked.toString()
                                } else {
                                    // Otherwise the draft's image is loaded first into cropInput,
                                    // and loadWallpaperImage is given cropSource to open the crop
                                    // screen; busy blocks other actions meanwhile.
                                    busy.value = true
                                    scope.launch { loadWallpaperImage(draft.value, cropInput, previewPath, context, controller, cropSource, failure, busy) }
                                }
                            },
                            enabled = !busy.value,
                            showChevron = true,
                        )
                    }
                }
            }
            // failure holds a string resource id resolved here, while succeeded already holds the
            // resolved text.
            failure.value?.let { message -> item { Text(stringResource(message), Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) } }
            succeeded.value?.let { message -> item { Text(message, Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.primary) } }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Apply is enabled only with a draft and while nothing is running; loading
                    // shows on the button itself.
                    ElsalorButton(text = stringResource(R.string.walls_apply), onClick = { apply(draft.value) }, modifier = Modifier.fillMaxWidth(), enabled = hasDraft && !busy.value, loading = busy.value)
                    if (hasDraft) ElsalorButton(text = stringResource(R.string.walls_discard), onClick = clearDraft, modifier = Modifier.fillMaxWidth(), variant = ElsalorButtonVariant.Ghost)
                    // In a chat with Everyone scope the reset affects both people, so it asks
                    // first; otherwise it applies an empty draft at once.
                    ElsalorButton(
                        text = stringResource(if (chatId != null && wallpaperScope == WallpaperScope.Everyone) R.string.walls_reset_both else R.string.walls_reset),
                        onClick = { if (chatId != null && wallpaperScope == WallpaperScope.Everyone) confirmReset = true else apply(WallpaperDraft()) },
                        modifier = Modifier.fillMaxWidth(),
                        variant = ElsalorButtonVariant.Secondary,
                        enabled = !busy.value,
                    )
                }
            }
        }
    }
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            text = { Text(stringResource(R.string.wallpaper_keep_draft)) },
            confirmButton = { TextButton(onClick = { confirmLeave = false; clearDraft(); onBack() }, content = ComposableSingletonsSyncedWallpaperScreenKt.leaveText) },
            dismissButton = { TextButton(onClick = { confirmLeave = false }, content = ComposableSingletonsSyncedWallpaperScreenKt.stayText) },
        )
    }
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = ComposableSingletonsSyncedWallpaperScreenKt.resetBothTitle,
            text = ComposableSingletonsSyncedWallpaperScreenKt.resetBothHint,
            confirmButton = { TextButton(onClick = { confirmReset = false; apply(WallpaperDraft()) }, content = ComposableSingletonsSyncedWallpaperScreenKt.resetBothText) },
            dismissButton = { TextButton(onClick = { confirmReset = false }, content = ComposableSingletonsSyncedWallpaperScreenKt.cancelText) },
        )
    }
}

@Composable
private fun WallpaperPreview(draft: WallpaperDraft, previewPath: String?, savedColor: String?) {
    // The sample bitmap is rebuilt only when the draft or preview path changes, and any load
    // failure leaves it null so only the colour shows.
    val bitmap = remember(draft, previewPath) { runCatching { WallpaperSampleBitmap(draft, previewPath).load() }.getOrNull() }
    // A draft colour wins over the saved one; an unparsable string gives null and the box falls
    // back to surfaceVariant.
    val color = (draft.color ?: savedColor)?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
    Box(
        Modifier.fillMaxWidth().height(160.dp).padding(16.dp).clip(RoundedCornerShape(12.dp))
            .background(color ?: MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // The photo is cropped to fill the box and drawn over the background colour.
        if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
