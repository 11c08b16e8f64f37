/*
 * Builds the HTTP-backed E2eeRepository, passing the API base URL and token straight through.
 */
package app.elsalor.messenger.data.auth.repository

fun createE2eeRepository(
    apiBaseUrl: String,
    token: String,
): E2eeRepository = HttpE2eeRepository(apiBaseUrl, token)
