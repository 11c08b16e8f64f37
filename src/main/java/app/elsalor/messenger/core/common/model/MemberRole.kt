/*
 * Lists member roles; Owner and Admin both report admin rights.
 */
package app.elsalor.messenger.core.common.model

enum class MemberRole {
    Owner,
    Admin,
    Member,
    ;

    val hasAdminRights: Boolean get() = this == Owner || this == Admin
}
