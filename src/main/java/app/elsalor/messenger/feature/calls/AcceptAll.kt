/*
 * Provides a suspending check that accepts every event string.
 */
package app.elsalor.messenger.feature.calls

/**
 * Returns true for any input, including an empty string, without suspending.
 */
internal suspend fun acceptAll(event: String): Boolean = true
