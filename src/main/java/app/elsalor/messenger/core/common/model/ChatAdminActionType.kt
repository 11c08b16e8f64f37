/*
 * Maps chat admin action kinds to and from their wire strings, and falls back to Unknown for
 * values it does not recognize.
 */
package app.elsalor.messenger.core.common.model

enum class ChatAdminActionType(val wireValue: String) {
    MemberJoined("member_joined"),
    MemberLeft("member_left"),
    MemberAdded("member_added"),
    MemberRemoved("member_removed"),
    MemberPromoted("member_promoted"),
    MemberDemoted("member_demoted"),
    MemberBanned("member_banned"),
    MemberUnbanned("member_unbanned"),
    MemberMuted("member_muted"),
    MemberUnmuted("member_unmuted"),
    ChatRenamed("chat_renamed"),
    ChatAvatarChanged("chat_avatar_changed"),
    ChatDescriptionChanged("chat_description_changed"),
    ChatUsernameChanged("chat_username_changed"),
    ChatPublicAccessChanged("chat_public_access_changed"),
    ChatPermissionsChanged("chat_permissions_changed"),
    ChatInviteLinkCreated("chat_invite_link_created"),
    ChatInviteLinkRevoked("chat_invite_link_revoked"),
    /**
     * Unknown has its own wire value, so fromWireValue("unknown") returns it, just as any
     * unmatched string does.
     */
    Unknown("unknown");

    companion object {
        /**
         * Scans the entries in order and compares wireValue exactly, so case matters:
         * "member_left" gives MemberLeft, but "Member_Left" gives Unknown.
         */
        fun fromWireValue(value: String): ChatAdminActionType {
            return entries.firstOrNull { it.wireValue == value } ?: Unknown
        }
    }
}
