/*
 * Records one chat service event: who acted, an optional target, its type string, and when it
 * happened.
 */
package app.elsalor.messenger.core.common.model

data class ChatServiceEvent(
    val id: String,
    val type: String,
    val actorId: String,
    val actorName: String?,
    val targetId: String? = null,
    val targetName: String? = null,
    val timestamp: Long,
) {
    companion object {
        /**
         * Six known type values, covering member changes and wallpaper changes.
         */
        val types = setOf(
            "member_joined",
            "member_left",
            "member_added",
            "member_removed",
            "wallpaper_changed",
            "wallpaper_reset"
        )
    }
}
