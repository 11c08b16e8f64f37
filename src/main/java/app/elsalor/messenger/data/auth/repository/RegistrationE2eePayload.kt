package app.elsalor.messenger.data.auth.repository

/**
 * Private to this file; the three strings travel together as one value.
 */
private data class RegistrationE2eePayload(
    val publicKeyJwk: String,
    val encryptedPrivateKey: String,
    val keySalt: String,
)
