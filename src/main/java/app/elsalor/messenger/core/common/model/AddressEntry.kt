/*
 * Describes one versioned address-book entry with its card and deleted flag, plus an optional
 * linked user, person and candidate list.
 */
package app.elsalor.messenger.core.common.model

data class AddressEntry(
    val id: String,
    val version: Long,
    val deleted: Boolean,
    val card: ContactCard,
    val linkedUserId: String? = null,
    val person: AccountPerson? = null,
    val candidates: List<ContactCandidate> = emptyList()
)
