/*
 * Builds a callback that discards an in-progress wallpaper edit. It deletes the held temp file and
 * resets the draft, bases, crop, preview and status states to their empty values.
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.WallpaperDraft

import java.io.File

/**
 * The lambda captures the state holders themselves, so each call resets whatever they hold at that
 * moment.
 */
internal fun syncedWallpaperClearDraftAction(
    heldFile: Array<File?>,
    draft: MutableState<WallpaperDraft>,
    bases: MutableState<WallpaperBases>,
    original: MutableState<Uri?>,
    crop: MutableState<WallpaperCropFrame?>,
    previewPath: MutableState<String?>,
    failure: MutableState<Int?>,
    succeeded: MutableState<String?>,
): () -> Unit = { clearDraft(heldFile, draft, bases, original, crop, previewPath, failure, succeeded) }

/** Drops the draft and its held file, so the screen shows the saved wallpaper again. */
private fun clearDraft(
    heldFile: Array<File?>,
    draft: MutableState<WallpaperDraft>,
    bases: MutableState<WallpaperBases>,
    original: MutableState<Uri?>,
    crop: MutableState<WallpaperCropFrame?>,
    previewPath: MutableState<String?>,
    failure: MutableState<Int?>,
    succeeded: MutableState<String?>,
) {
    // The file is deleted before its slot is nulled, so it is never left on disk untracked.
    heldFile[0]?.delete()
    heldFile[0] = null
    draft.value = WallpaperDraft()
    bases.value = WallpaperBases(0L, 0L, 0L)
    original.value = null
    crop.value = null
    previewPath.value = null
    failure.value = null
    succeeded.value = null
}
