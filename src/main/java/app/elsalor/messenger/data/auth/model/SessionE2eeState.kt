/*
 * Immutable value holding a session's encrypted private key, key salt and key-backup flags; the
 * key and salt may be null.
 */
package app.elsalor.messenger.data.auth.model

data class SessionE2eeState(
    val encryptedPrivateKey: String?,
    val keySalt: String?,
    val hasKeyBackup: Boolean,
    val keyBackupType: String,
    val hasKeys: Boolean
)
