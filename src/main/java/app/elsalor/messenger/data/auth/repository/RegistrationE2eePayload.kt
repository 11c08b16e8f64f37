package app.elsalor.messenger.data.auth.repository

/**
 * The three strings travel together as one value.
 */
internal data class RegistrationE2eePayload(
    val publicKeyJwk: String,
    val encryptedPrivateKey: String,
    val keySalt: String,
)
