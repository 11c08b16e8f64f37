/*
 * Holds a wallpaper draft with an optional color, image id and inline image data.
 */
package app.elsalor.messenger.core.common.model

data class WallpaperDraft(val color: String? = null, val imageId: String? = null, val imageData: String? = null)
