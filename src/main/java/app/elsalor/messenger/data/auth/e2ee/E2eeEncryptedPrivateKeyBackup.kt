/*
 * Pairs an encrypted private key payload with its key-derivation salt.
 */
package app.elsalor.messenger.data.auth.e2ee

data class E2eeEncryptedPrivateKeyBackup(
    val encryptedPrivateKey: String,
    val keySalt: String
)
