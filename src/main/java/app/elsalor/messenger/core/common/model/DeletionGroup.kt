/*
 * Groups deletion members under an id and a display name.
 */
package app.elsalor.messenger.core.common.model

data class DeletionGroup(
    val id: String,
    val name: String,
    val members: List<DeletionMember>,
)
