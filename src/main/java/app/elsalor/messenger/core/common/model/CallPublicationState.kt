/*
 * Media status for one call publication; isSubscribed can be null.
 */
package app.elsalor.messenger.core.common.model

data class CallPublicationState(
    val publicationSid: String,
    val source: CallMediaSource,
    val isSubscribed: Boolean?,
    val isMuted: Boolean,
    val hasTrack: Boolean,
)
