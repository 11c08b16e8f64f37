package app.elsalor.messenger.app

import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeClient
import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Test support for the calls jobs: the other side's realtime connection, as its own app would hold it. */
internal fun ServerUser.socket(): RealtimeClient = RealtimeClient(testServer.replace("http", "ws") + "/socket.io", token, id).also {
    runBlocking { withTimeout(15_000) { it.connectionState.first { state -> state == ConnectionState.Connected } } }
}

/** The next event of type [T] (matching [match]) this client receives from now on. */
@OptIn(DelicateCoroutinesApi::class)
internal inline fun <reified T : RealtimeEvent> RealtimeClient.next(crossinline match: (T) -> Boolean = { true }): Deferred<T> =
    GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { events.filterIsInstance<T>().first { match(it) } }
