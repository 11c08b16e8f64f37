/*
 * Holds one participant's user id, display name and optional avatar URL.
 */
package app.elsalor.messenger.core.common.model

data class GroupCallPreviewParticipant(val userId: String, val name: String, val avatarUrl: String?)
