/*
 * Carries the HTTP-style status and an optional code for a failed account request.
 */
package app.elsalor.messenger.data.auth.account

import java.io.IOException

class AccountRequestException(val statusCode: Int, val code: String? = null) : IOException("Account request failed ($statusCode)")
