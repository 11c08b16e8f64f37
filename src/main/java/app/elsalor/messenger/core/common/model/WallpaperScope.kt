/*
 * Lists the wallpaper scopes, each paired with a fixed lowercase string in wire.
 */
package app.elsalor.messenger.core.common.model

enum class WallpaperScope(val wire: String) {
    Self("self"),
    Everyone("everyone"),
    Device("device"),
}
