/*
 * Immutable state for the video grid: the selected tile, the tile with an open menu and the
 * fullscreen tile, each by key. Every transition returns a copy. back() closes one layer at a
 * time, in this order: menu, then fullscreen, then selection.
 */
package app.elsalor.messenger.feature.calls

data class CallVideoViewState(
    val selectedKey: String? = null,
    val menuKey: String? = null,
    val fullscreenKey: String? = null,
) {
    /**
     * Selecting the tile that is already selected clears the selection. Any selection closes the
     * menu and fullscreen.
     */
    fun select(key: String) = copy(
        selectedKey = if (key == selectedKey) null else key,
        menuKey = null,
        fullscreenKey = null,
    )

    fun openMenu(key: String) = copy(menuKey = key)

    fun fullscreen(key: String) = copy(menuKey = null, fullscreenKey = key)

    fun all() = CallVideoViewState()

    val handlesBack: Boolean
        get() = menuKey != null || fullscreenKey != null || selectedKey != null

    fun back() = when {
        menuKey != null -> copy(menuKey = null)
        fullscreenKey != null -> copy(fullscreenKey = null)
        else -> copy(selectedKey = null)
    }

    /**
     * Drops any key whose tile no longer exists.
     */
    fun reconcile(keys: Set<String>) = copy(
        selectedKey = selectedKey?.takeIf(keys::contains),
        menuKey = menuKey?.takeIf(keys::contains),
        fullscreenKey = fullscreenKey?.takeIf(keys::contains),
    )
}
