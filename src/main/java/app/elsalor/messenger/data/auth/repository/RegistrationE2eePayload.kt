package app.elsalor.messenger.data.auth.repository

/**
 * The strings travel together as one value; the private key JWK stays on the device.
 */
internal data class RegistrationE2eePayload(
    val publicKeyJwk: String,
    val privateKeyJwk: String,
    val encryptedPrivateKey: String,
    val keySalt: String,
)
