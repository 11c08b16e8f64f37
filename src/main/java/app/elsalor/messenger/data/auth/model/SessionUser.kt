/*
 * Immutable profile of the signed-in user, with account, password and encryption-backup flags;
 * only email and quick reaction emoji may be null.
 */
package app.elsalor.messenger.data.auth.model

data class SessionUser(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: String,
    val bio: String,
    val phone: String,
    val email: String?,
    val quickReactionEmoji: String?,
    val hasPassword: Boolean,
    val hasKeyBackup: Boolean,
    val authProvider: String,
    val keyBackupType: String,
    val needsE2eeBackupSetup: Boolean,
    val hasE2eePublicKey: Boolean
)
