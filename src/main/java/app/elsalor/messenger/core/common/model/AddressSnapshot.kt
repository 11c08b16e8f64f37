package app.elsalor.messenger.core.common.model

/**
 * Snapshot of the address entries together with its revision.
 */
data class AddressSnapshot(
    val revision: Long = 0,
    val entries: List<AddressEntry> = emptyList(),
)
