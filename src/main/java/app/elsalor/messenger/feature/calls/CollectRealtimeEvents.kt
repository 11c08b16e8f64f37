package app.elsalor.messenger.feature.calls

import android.util.Log

import app.elsalor.messenger.data.realtime.RealtimeEvent

import kotlinx.coroutines.flow.SharedFlow

/**
 * SharedFlow collection never completes on its own, so this returns only after a logged exception.
 */
internal suspend fun collectRealtimeEvents(controller: CallController, realtimeEvents: SharedFlow<RealtimeEvent>) {
    try {
        realtimeEvents.collect(RoutePolicyCollector(controller))
    } catch (exception: Exception) {
        Log.e("CallController", "Event collection failed, signaling stopped", exception)
    }
}
