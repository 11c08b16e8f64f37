/*
 * Pairs a private key JWK string with an optional, nullable public key JWK.
 */
package app.elsalor.messenger.data.auth.repository

internal data class CloudBackupKeyMaterial(
    val privateKeyJwk: String,
    val publicKeyJwk: String?,
)
