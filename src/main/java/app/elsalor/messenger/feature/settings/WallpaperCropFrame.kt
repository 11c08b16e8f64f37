/*
 * Crop settings: a turn count, a zoom factor and a focus point.
 */
package app.elsalor.messenger.feature.settings

data class WallpaperCropFrame(val turns: Int, val zoom: Float, val focusX: Float, val focusY: Float)
