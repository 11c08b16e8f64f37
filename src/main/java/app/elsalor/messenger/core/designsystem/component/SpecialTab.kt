package app.elsalor.messenger.core.designsystem.component

/** Special pseudo-tabs of the emoji picker. */
internal enum class EmojiSpecialTab {
    /**
     * Reordering these constants changes their ordinals and the order of entries.
     */
    Recent, Favorites, Search,
}
