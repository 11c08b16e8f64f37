/*
 * Names the two audience settings, each with its wire string.
 */
package app.elsalor.messenger.core.common.model

enum class AccountAudienceField(
    val wireName: String,
) {
    Writers("writers"),
    Invites("invites"),
}
