package app.elsalor.messenger.feature.chat

// Suspending handler that ignores all of its arguments.
private class ChatProfileScreenLambda : suspend (String, String, String, String, Boolean, Boolean) -> Unit {
    /**
     * Returns Unit without suspending, whatever strings and flags are passed.
     */
    override suspend fun invoke(
        first: String,
        second: String,
        third: String,
        fourth: String,
        firstFlag: Boolean,
        secondFlag: Boolean,
    ) = Unit
}
