package app.elsalor.messenger.feature.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.WallpaperDraft

import java.io.File

/**
 * Only builds the callback; clearDraft runs each time the returned lambda is invoked.
 */
private fun syncedWallpaperClearDraftAction(
    heldFile: Array<File?>,
    draft: MutableState<WallpaperDraft>,
    bases: MutableState<WallpaperBases>,
    original: MutableState<Uri?>,
    crop: MutableState<WallpaperCropFrame?>,
    previewPath: MutableState<String?>,
    failure: MutableState<Int?>,
    succeeded: MutableState<String?>,
): () -> Unit = { clearDraft(heldFile, draft, bases, original, crop, previewPath, failure, succeeded) }
