/*
 * Keeps the selected search-match index valid as (query, matches) pairs arrive. A new query
 * selects match 0, or -1 if there are none. The same query keeps its index unless it is out of
 * range, so index 4 with 3 matches becomes 0.
 */
package app.elsalor.messenger.feature.chat.controller

import kotlinx.coroutines.flow.FlowCollector

private class SearchMatchesCollector(
    private val controller: ChatThreadController,
) : FlowCollector<Pair<String, List<ChatSearchMatch>>> {
    override suspend fun emit(value: Pair<String, List<ChatSearchMatch>>) {
        val (query, matches) = value
        if (query != controller.lastSearchQuery) {
            controller.lastSearchQuery = query
            controller._searchMatchIndex.value = if (matches.isNotEmpty()) 0 else -1
        } else {
            val n = matches.size
            val idx = controller._searchMatchIndex.value
            if (idx !in 0 until n) {
                controller._searchMatchIndex.value = if (n > 0) 0 else -1
            }
        }
    }
}
