package app.elsalor.messenger.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.robolectric.Shadows.shadowOf

/** Test support for the calls tests. The next event of type [T] (matching [match]) this client receives from now on. */
@OptIn(DelicateCoroutinesApi::class)
internal inline fun <reified T : RealtimeEvent> RealtimeClient.next(crossinline match: (T) -> Boolean = { true }): Deferred<T> =
    GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { events.filterIsInstance<T>().first { match(it) } }

/** Waits for [condition] while the main looper's clock moves on, so work the app posts with a delay runs. */
internal fun AndroidComposeTestRule<*, *>.waitAsTimePasses(timeoutMillis: Long, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition() }
