/*
 * Holds a loading or error flag beside a possibly absent value.
 */
package app.elsalor.messenger.data.auth.account

data class AccountResource<T>(val value: T? = null, val loading: Boolean = false, val error: Boolean = false)
