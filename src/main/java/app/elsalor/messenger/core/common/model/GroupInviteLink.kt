/*
 * Pairs an invite token with its link url as one value.
 */
package app.elsalor.messenger.core.common.model

data class GroupInviteLink(
    val token: String,
    val url: String,
)
