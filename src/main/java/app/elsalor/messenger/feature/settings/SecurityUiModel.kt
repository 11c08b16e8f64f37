package app.elsalor.messenger.feature.settings

/**
 * Security settings snapshot; only email is nullable.
 */
data class SecurityUiModel(
    val email: String?,
    val authProvider: String,
    val hasPassword: Boolean,
    val hasKeyBackup: Boolean,
    val keyBackupType: String,
    val hasE2eePublicKey: Boolean,
    val hasLocalE2eePrivateKey: Boolean
) {
    /** The key backup is encrypted with the login password rather than a separate cloud password. */
    val hasLinkedAccountPasswordBackup: Boolean
        get() = hasKeyBackup && keyBackupType.equals("account_password", ignoreCase = true)
}
