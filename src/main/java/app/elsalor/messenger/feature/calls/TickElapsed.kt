package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

private suspend fun tickElapsed(startedAtMs: Long, elapsed: MutableIntState) {
    while (true) {
        // Clamped at zero so a clock set behind startedAtMs never shows negative time; 2500 ms
        // elapsed shows 2.
        val seconds = ((System.currentTimeMillis() - startedAtMs) / 1000L).toInt().coerceAtLeast(0)
        elapsed.intValue = seconds
        delay(1_000)
    }
}
