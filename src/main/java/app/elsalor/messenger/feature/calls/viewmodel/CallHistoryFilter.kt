package app.elsalor.messenger.feature.calls.viewmodel

/** Фильтр списка журнала звонков. */
enum class CallHistoryFilter {
    All,
    /**
     * Keeps only entries with the missed flag set; All keeps every entry.
     */
    Missed,
}
