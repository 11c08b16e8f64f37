/*
 * Record of one account session, with a flag marking the current one.
 */
package app.elsalor.messenger.core.common.model

data class AccountSession(
    val id: String,
    val agent: String,
    val current: Boolean,
    val lastSeenAt: Long,
)
