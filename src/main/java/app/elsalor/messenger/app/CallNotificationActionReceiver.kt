/*
 * Turns notification action broadcasts into call-session work and removes the related
 * notification. A group-call decline intent carries a room id and only cancels that room's
 * notification. Any other action needs a non-blank call id and one of four action strings, which
 * map to a PendingCallActionKind queued on the application's call session manager before that
 * call's notification is cancelled. Intents that fail any check are ignored without effect.
 */
package app.elsalor.messenger.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.elsalor.messenger.core.common.model.CallNotificationContract
import app.elsalor.messenger.feature.calls.PendingCallActionKind

/**
 * Handles call actions performed from an Android notification.
 *
 * The receiver only queues the action with the call session manager and
 * cancels the notification that caused it.
 */
internal class CallNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The session manager is reached through the application class, so any other application
        // context drops the broadcast.
        val app = context.applicationContext as? ElsalorNativeApplication ?: return

        // Handled first because it uses room_id and queues nothing.
        if (intent.action == ACTION_GROUP_CALL_DECLINE) {
            // Trimming means a blank id such as " " becomes empty and returns.
            val roomId = intent.getStringExtra("room_id")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return
            context
                .getSystemService(NotificationManager::class.java)
                .cancel(CallNotificationContract.notificationId(roomId))
            return
        }

        val callId = intent.getStringExtra("call_id")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return

        // Unknown actions return here, leaving the notification shown.
        val actionKind = when (intent.action) {
            "app.elsalor.messenger.calls.action.OPEN" -> PendingCallActionKind.Open
            "app.elsalor.messenger.calls.action.ANSWER" -> PendingCallActionKind.Answer
            "app.elsalor.messenger.calls.action.REJECT" -> PendingCallActionKind.Reject
            "app.elsalor.messenger.calls.action.END" -> PendingCallActionKind.End
            else -> return
        }

        app.callSessionManager.queuePendingAction(callId, actionKind)

        // Cancel only the notification for this call.
        context
            .getSystemService(NotificationManager::class.java)
            .cancel(CallNotificationContract.notificationId(callId))
    }

    private companion object {
        const val ACTION_GROUP_CALL_DECLINE = "app.elsalor.messenger.action.GROUP_CALL_DECLINE"
    }
}
