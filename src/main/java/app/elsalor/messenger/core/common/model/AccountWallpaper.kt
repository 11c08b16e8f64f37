/*
 * Holds a wallpaper as an optional color, image id or image data, all null by default.
 */
package app.elsalor.messenger.core.common.model

data class AccountWallpaper(
    val color: String? = null,
    val imageId: String? = null,
    val imageData: String? = null
)
