package app.elsalor.messenger.feature.chat

import kotlinx.coroutines.CoroutineScope

// Applies the chosen disappearing-messages preset from a coroutine.
private class ChatProfileScreenDisappearingCardSetter(
    private val onSetDisappearing: suspend (Int?) -> Unit,
    private val preset: Int?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the preset fixed at construction, null included, on every run.
        onSetDisappearing(preset)
    }
}
