package app.elsalor.messenger.core.designsystem.component

/** Special pseudo-tabs of the emoji picker. */
private enum class SpecialTab {
    /**
     * Reordering these constants changes their ordinals and the order of entries.
     */
    Recent, Favorites, Search,
}
