/*
 * Shared string constants for call notification channels, intent actions and intent extras, plus
 * helpers that derive notification ids from a call id.
 */
package app.elsalor.messenger.core.common.model

object CallNotificationContract {
    const val CHANNEL_INCOMING_NO_VIBRATION = "calls_incoming_no_vibration"
    const val CHANNEL_INCOMING_LEGACY = "calls_incoming"
    const val CHANNEL_INCOMING = "calls_incoming_v2"
    const val CHANNEL_ONGOING = "calls_ongoing"

    /**
     * All five actions share one prefix and differ only in their last segment.
     */
    const val ACTION_OPEN = "app.elsalor.messenger.calls.action.OPEN"
    const val ACTION_ANSWER = "app.elsalor.messenger.calls.action.ANSWER"
    const val ACTION_REJECT = "app.elsalor.messenger.calls.action.REJECT"
    const val ACTION_END = "app.elsalor.messenger.calls.action.END"
    const val ACTION_CALL_CANCELLED = "app.elsalor.messenger.calls.action.CALL_CANCELLED"

    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_NOTIFICATION_ACTION = "notification_action"
    const val NOTIFICATION_ACTION_ANSWER = "notification_answer"
    const val NOTIFICATION_ACTION_REJECT = "notification_reject"
    const val EXTRA_CALLER_ID = "caller_id"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_CALL_TYPE = "call_type"

    /**
     * The result is the call id's String hashCode, so the same call id always gives the same id,
     * and the id can be negative.
     */
    fun notificationId(callId: String): Int = callId.hashCode()

    // A separate id for the incoming-call notification, distinct from notificationId().
    fun incomingNotificationId(callId: String): Int = "incoming:$callId".hashCode()
}
