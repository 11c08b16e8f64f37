/*
 * Carries end-to-end key backup state; the encrypted private key and salt may be null.
 */
package app.elsalor.messenger.data.auth.remote

data class E2eeBackupPayload(
    val encryptedPrivateKey: String?,
    val keySalt: String?,
    val hasKeyBackup: Boolean,
    val keyBackupType: String,
    val hasKeys: Boolean
)
