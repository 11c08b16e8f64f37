/*
 * Wraps a velocity callback as a suspending scope-receiver lambda; the scope goes unused.
 */
package app.elsalor.messenger.core.designsystem.component

import kotlinx.coroutines.CoroutineScope

fun dragStopped(handleDragStop: (Float) -> Unit): suspend CoroutineScope.(Float) -> Unit =
    { velocity -> handleDragStop(velocity) }
