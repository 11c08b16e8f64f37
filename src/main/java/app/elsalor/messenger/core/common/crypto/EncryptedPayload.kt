/*
 * Pairs a ciphertext string with its iv string as one value.
 */
package app.elsalor.messenger.core.common.crypto

data class EncryptedPayload(
    val ciphertext: String,
    val iv: String,
)
