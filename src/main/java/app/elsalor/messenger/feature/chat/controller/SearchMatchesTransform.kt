package app.elsalor.messenger.feature.chat.controller

/** Связывает поисковый запрос с найденными по нему совпадениями. */
private class SearchMatchesTransform {
    /**
     * Keeps the query beside its matches so the collector can tell when the query changed.
     */
    suspend operator fun invoke(
        query: String,
        matches: List<ChatSearchMatch>,
    ): Pair<String, List<ChatSearchMatch>> = query to matches
}
