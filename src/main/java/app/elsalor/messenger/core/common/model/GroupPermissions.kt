/*
 * Holds a group's write and add-member flags plus a slow-mode delay, and packs the flags into a
 * bitmap where write is 1 and add-members is 2.
 */
package app.elsalor.messenger.core.common.model

data class GroupPermissions(
    val canWrite: Boolean = true,
    val canAddMembers: Boolean = false,
    val slowModeSeconds: Int = 0,
) {
    val bitmap: Int
        get() {
            var bits = if (canWrite) 1 else 0
            if (canAddMembers) bits = bits or 2
            return bits
        }

    companion object {
        /**
         * Other bits are ignored and a negative delay becomes zero, so fromBitmap(3, -5) gives
         * both flags true and 0 seconds.
         */
        fun fromBitmap(bitmap: Int, slowModeSeconds: Int = 0): GroupPermissions =
            GroupPermissions(
                canWrite = (bitmap and 1) != 0,
                canAddMembers = (bitmap and 2) != 0,
                slowModeSeconds = slowModeSeconds.coerceAtLeast(0),
            )
    }
}
