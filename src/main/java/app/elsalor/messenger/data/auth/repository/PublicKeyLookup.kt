/*
 * Lookup outcome: the user has no key, a parsed key is available, or fetching failed.
 */
package app.elsalor.messenger.data.auth.repository

import java.security.interfaces.ECPublicKey

sealed interface PublicKeyLookup {
    data object Missing : PublicKeyLookup
    data class Available(val key: ECPublicKey) : PublicKeyLookup
    data class Failed(val cause: Exception) : PublicKeyLookup
}
