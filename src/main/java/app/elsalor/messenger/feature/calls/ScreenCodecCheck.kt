/*
 * Outcomes of a screen codec check, each with a fixed string code.
 */
package app.elsalor.messenger.feature.calls

enum class ScreenCodecCheck(val code: String) {
    HardwareEncoded("hardware-encoded"), Unavailable("unavailable"),
    Rejected("encode-rejected"), Failed("probe-failed"),
}
