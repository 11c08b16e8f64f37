package app.elsalor.messenger.core.mediacache

/** Usage per category. */
data class CacheCategoryStats(
    val bytes: Long,
    val count: Int
)
