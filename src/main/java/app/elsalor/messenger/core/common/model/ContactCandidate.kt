/*
 * Pairs an account person with a free-text reason string.
 */
package app.elsalor.messenger.core.common.model

data class ContactCandidate(
    val person: AccountPerson,
    val reason: String,
)
