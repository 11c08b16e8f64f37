/*
 * Holds one group call participant's state, which defaults to unmuted, video on, not speaking, and
 * an empty map of string-keyed media publications.
 */
package app.elsalor.messenger.core.common.model

data class GroupCallParticipant(
    val userId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val isMuted: Boolean = false,
    val isVideoEnabled: Boolean = true,
    val isSpeaking: Boolean = false,
    val mediaPublications: Map<String, CallPublicationState> = emptyMap(),
)
