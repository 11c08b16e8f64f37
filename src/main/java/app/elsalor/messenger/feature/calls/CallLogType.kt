/*
 * Lists the two kinds of call a call log entry can record: audio or video.
 */
package app.elsalor.messenger.feature.calls

enum class CallLogType {
    Audio,
    Video
}
