/*
 * Bundles a numeric id, the entry source and the target route.
 */
package app.elsalor.messenger.core.navigation

data class ExternalEntryRequest(
    val id: Long,
    val source: ExternalEntrySource,
    val route: AppRoute,
)
