/*
 * Deletion details; canTransfer passes only if every group with members has a member whose id
 * matches its transfers entry.
 */
package app.elsalor.messenger.core.common.model

data class AccountDeletion(
    val hasPassword: Boolean,
    val groups: List<DeletionGroup>,
) {
    fun canTransfer(transfers: Map<String, String>): Boolean {
        return groups.all { group ->
            group.members.isEmpty() || group.members.any { it.id == transfers[group.id] }
        }
    }
}
