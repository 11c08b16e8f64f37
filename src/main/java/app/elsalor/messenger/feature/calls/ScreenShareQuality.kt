/*
 * Screen-share resolution tiers, each a frame height with a bitrate.
 */
package app.elsalor.messenger.feature.calls

enum class ScreenShareQuality(val height: Int, val bitrate: Int) {
    P720(720, 2_500_000),
    P1080(1080, 5_000_000),
    P2160(2160, 12_000_000),
}
