/*
 * Bundles the public and private key JWK strings into one immutable value.
 */
package app.elsalor.messenger.data.auth.e2ee

data class E2eeKeyPairJwks(
    val publicKeyJwk: String,
    val privateKeyJwk: String
)
