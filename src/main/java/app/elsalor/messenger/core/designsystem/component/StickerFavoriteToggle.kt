package app.elsalor.messenger.core.designsystem.component

/**
 * Короткая обёртка над coroutine-вызовом toggle для стикера с [stickerId].
 */
internal suspend fun toggleSticker(toggle: suspend (String) -> Unit, stickerId: String) {
    // Suspends until toggle returns; its exceptions reach the caller.
    toggle(stickerId)
}
