/*
 * Tells an audio call from a video call, as the type in CallInfo.
 */
package app.elsalor.messenger.core.common.model

enum class CallType {
    Audio,
    Video,
}
