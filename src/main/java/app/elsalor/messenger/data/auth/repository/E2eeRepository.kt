/*
 * Declares E2EE public key fetch and upload, plus a default lookup that classifies a fetch's
 * outcome.
 */
package app.elsalor.messenger.data.auth.repository

import java.security.interfaces.ECPublicKey
import java.util.concurrent.CancellationException

interface E2eeRepository {
    suspend fun getPublicKey(userId: String): ECPublicKey?
    suspend fun uploadPublicKey(publicKeyJwk: String)
    suspend fun lookupPublicKey(userId: String): PublicKeyLookup = try {
        getPublicKey(userId)?.let(PublicKeyLookup::Available) ?: PublicKeyLookup.Missing
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PublicKeyLookup.Failed(error)
    }
}
