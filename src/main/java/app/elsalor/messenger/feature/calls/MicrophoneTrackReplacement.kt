/*
 * Swaps a live microphone track for a newly created one, with every track operation passed in as a
 * function. The old track is unpublished, the replacement is created, published and checked, and
 * the old one is released only on success. Any exception rolls back: the replacement is dropped,
 * the old track is republished unless the session is released, and the first error is rethrown.
 */
package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun <T> replaceMicrophoneTrack(
    old: T,
    create: () -> T,
    publish: suspend (T) -> Unit,
    unpublish: (T) -> Unit,
    isPublished: (T) -> Boolean,
    setEnabled: (T, Boolean) -> Unit,
    applyCurrentState: suspend (T) -> Unit,
    release: (T) -> Unit,
    isReleased: () -> Boolean,
    restoreOptions: () -> Unit,
) {
    var replacement: T? = null
    try {
        check(!isReleased()) { "Call session released" }
        unpublish(old)
        replacement = create()
        // Disabling before publishing means the new track goes out disabled, leaving any enabling
        // to applyCurrentState.
        setEnabled(replacement, false)
        publish(replacement)
        check(!isReleased() && isPublished(replacement)) { "Replacement microphone was not published in active session" }
        applyCurrentState(replacement)
    } catch (originalError: Exception) {
        // Roll back to the original track; rollback failures are attached to the original error.
        withContext(NonCancellable) {
            // This runs under NonCancellable, so a cancelled caller still completes the rollback.
            restoreOptions()
            replacement?.let { created ->
                runCatching { if (isPublished(created)) unpublish(created) }
                    .onFailure { originalError.addSuppressed(it) }
                runCatching { release(created) }.onFailure { originalError.addSuppressed(it) }
            }
            if (isReleased()) {
                runCatching { release(old) }.onFailure { originalError.addSuppressed(it) }
                return@withContext
            }
            try {
                setEnabled(old, false)
                if (!isPublished(old)) publish(old)
                check(!isReleased() && isPublished(old)) { "Original microphone could not be restored" }
                applyCurrentState(old)
            } catch (restoreError: Exception) {
                originalError.addSuppressed(restoreError)
            }
        }
        throw originalError
    }
    // This is reached only after the replacement is published and its state applied.
    release(old)
}
