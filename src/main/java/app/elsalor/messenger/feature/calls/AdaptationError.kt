/*
 * Lists the ways an adaptation can fail, each carrying a hyphenated string code.
 */
package app.elsalor.messenger.feature.calls

enum class AdaptationError(val code: String) {
    CaptureRejected("capture-rejected"),
    PublishRejected("publish-rejected"),
    Unsupported("unsupported"),
    AudioRejected("audio-processing-rejected"),
}
