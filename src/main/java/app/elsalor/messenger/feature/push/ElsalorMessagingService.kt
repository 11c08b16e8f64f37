/*
 * Turns FCM data messages into Android notifications for one recipient account. onMessageReceived
 * needs a recipientId and a type. It dismisses call alerts on call-end events and sends incoming
 * calls to IncomingCallAlerts. For other types it resolves the account's alert policy on the IO
 * dispatcher and blocks the callback thread until that finishes. Allowed events are rebuilt with
 * redacted data and posted inside withActiveSession as a message or group-call notification. A new
 * token clears the stored registration and schedules PushRegistrationJob.
 */
package app.elsalor.messenger.feature.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import app.elsalor.messenger.core.common.model.CallNotificationContract
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.putRoute
import app.elsalor.messenger.feature.settings.LanguagePreferences

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Service de notifications push FCM. */
class ElsalorMessagingService : FirebaseMessagingService() {

    override fun attachBaseContext(base: Context) {
        // Every getString call in this service resolves against the context that
        // LanguagePreferences.wrap returns.
        super.attachBaseContext(LanguagePreferences.wrap(base))
    }

    override fun onNewToken(token: String) {
        // The new token is not passed on here; the stored registration is cleared and the job is
        // scheduled, in that order.
        PushPreferences.clearRegisteredToken(this)
        PushRegistrationJob.schedule(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without recipientId or type are dropped without any notification.
        val recipientId = message.data["recipientId"] ?: return
        val type = message.data["type"] ?: return
        if (type in setOf("call:cancelled", "call:ended", "call:missed")) {
            // Call alerts are dismissed before the acceptsRecipient check below, so that check
            // does not gate dismissal.
            PushPreferences.withRecipient(this, recipientId) { dismissCallNotification(message) }
            // Missed calls additionally produce a regular notification below.
            if (type != "call:missed") {
                return
            }
        }
        if (!PushPreferences.acceptsRecipient(this, recipientId)) {
            return
        }

        if (type == "call:incoming") {
            // runBlocking holds the FCM callback thread until resolve finishes; a null alert drops
            // the message.
            val alert = runBlocking(Dispatchers.IO) {
                IncomingCallAlerts.resolve(this@ElsalorMessagingService, message.data, message.sentTime)
            } ?: return
            IncomingCallAlerts.present(this@ElsalorMessagingService, alert)
            return
        }

        // A null result means no policy could be resolved for this recipient, so nothing is shown.
        val resolved = runBlocking(Dispatchers.IO) {
            AccountAlertResolver.resolve(this@ElsalorMessagingService, recipientId)
        } ?: return
        // mentioned is true only when the data value is exactly the string "true"; any other value
        // or a missing key counts as false.
        if (resolved.snapshot.allows(
                type = type,
                chatId = message.data["chatId"],
                callerId = message.data["callerId"],
                mentioned = message.data["mentioned"] == "true",
            )
        ) {
            // The rebuilt message has only the redacted data and no notification payload, so
            // showMessageNotification reads its title and body from data keys.
            val alertMessage = RemoteMessage.Builder("account-policy")
                .setData(
                    redactNotificationData(
                        policy = resolved.snapshot.policy,
                        data = message.data,
                        genericTitle = "Elsalor",
                    ),
                )
                .build()
            // Types not listed in this when produce nothing, even when the policy allows them.
            PushPreferences.withActiveSession(this, recipientId, resolved.token) {
                when (type) {
                    "message:new" -> showMessageNotification(alertMessage)
                    "reaction:added" -> showMessageNotification(alertMessage)
                    "call:missed" -> showMessageNotification(alertMessage)
                    "group_call" -> showGroupCallNotification(alertMessage)
                }
            }
        }
    }

    private fun showMessageNotification(message: RemoteMessage) {
        // A missed call without a chatId is keyed by caller, so callerId 42 gives "missed:42", and
        // repeated misses from that caller share one notification.
        val chatId = message.data["chatId"]
            ?: message.data["callerId"]?.let { "missed:$it" }
            ?: return
        // When this chat is already open, any existing notification for it is removed instead of a
        // new one being posted.
        if (MessageNotifications.isActiveChat(this, chatId)) {
            MessageNotifications.cancel(this, chatId)
            return
        }
        // A missing title drops the notification, while a missing body becomes empty text.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        val settings = PushPreferences.notificationSettings(this)
        // Using the notification id as request code gives each chat its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes that intent's extras on each later message.
        val pendingIntent = buildPendingIntent(
            route = if (message.data["type"] == "call:missed") AppRoute.Calls else AppRoute.Chat(chatId, title),
            requestCode = MessageNotifications.notificationId(chatId),
        ) ?: return
        val defaults = buildNotificationDefaults(settings)
        val builder = NotificationCompat.Builder(this, NotificationChannels.messageChannelId(
            settings,
            badgeEnabled = message.data["badgeEnabled"] != "false",
        ))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setDefaults(defaults)
        // setSound(null) and a zero-length vibration pattern also override the channel behaviour,
        // not only the defaults bitmask.
        if (!settings.messageSoundsEnabled) {
            builder.setSound(null)
        }
        if (!settings.vibrationEnabled) {
            builder.setVibrate(longArrayOf(0L))
        }
        // With both sound and vibration off, the notification is marked fully silent.
        if (!settings.messageSoundsEnabled && !settings.vibrationEnabled) {
            builder.setSilent(true)
        }
        val notification = builder.build()
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.notify(
            MessageNotifications.notificationTag(chatId),
            MessageNotifications.notificationId(chatId),
            notification,
        )
    }

    /**
     * Sound alone gives DEFAULT_SOUND, vibration alone gives DEFAULT_VIBRATE, both give their OR,
     * and neither gives 0.
     */
    private fun buildNotificationDefaults(settings: NotificationSettings): Int {
        var defaults = 0
        if (settings.messageSoundsEnabled) defaults = defaults or NotificationCompat.DEFAULT_SOUND
        if (settings.vibrationEnabled) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        return defaults
    }

    private fun dismissCallNotification(message: RemoteMessage) {
        // A missing callId makes this a no-op.
        IncomingCallAlerts.dismiss(this, message.data["callId"] ?: return)
    }

    private fun showGroupCallNotification(message: RemoteMessage) {
        val roomId = message.data["roomId"] ?: return
        val chatId = message.data["chatId"].orEmpty()
        // A missing callType is treated as "audio".
        val callType = message.data["callType"] ?: "audio"
        val initiatorName = message.data["initiatorName"]
            ?: getString(R.string.push_group_call_unknown_initiator)
        val settings = PushPreferences.notificationSettings(this)
        // Recipient, room, chat and call type travel as launch-intent extras; if the package has
        // no launch intent, nothing is shown.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            putExtra("push_recipient_id", message.data["recipientId"])
            putExtra("destination", "group_call")
            putExtra("room_id", roomId)
            putExtra("gcall_chat_id", chatId)
            putExtra("call_type", callType)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        } ?: return
        // The same id serves as request code and notification id, so a repeated invite for one
        // room replaces the earlier notification.
        val notificationId = CallNotificationContract.notificationId(roomId)
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The decline request code comes from a separate "roomId:decline" key, keeping it apart
        // from the join intent's request code.
        val declineIntent = PendingIntent.getBroadcast(
            this,
            CallNotificationContract.notificationId("$roomId:decline"),
            Intent().setClassName(packageName, "app.elsalor.messenger.app.CallNotificationActionReceiver")
                .setAction("app.elsalor.messenger.action.GROUP_CALL_DECLINE")
                .putExtra("room_id", roomId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The Join action and the full-screen intent reuse the content intent, so a tap, Join and
        // the full-screen launch all open the same destination.
        val notification = NotificationCompat.Builder(this, NotificationChannels.callChannelId(
            settings,
            badgeEnabled = message.data["badgeEnabled"] != "false",
        ))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.push_group_call_title))
            .setContentText(
                if (message.data["body"] == "") {
                    ""
                } else if (message.data["senderRedacted"] == "true") {
                    // For a redacted sender the generic title is repeated instead of the
                    // initiator's name; an explicitly empty body takes precedence over both.
                    getString(R.string.push_group_call_title)
                } else {
                    getString(R.string.push_group_call_invite, initiatorName)
                },
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(
                0,
                getString(R.string.push_call_action_decline),
                declineIntent,
            )
            .addAction(
                0,
                getString(R.string.push_group_call_action_join),
                pendingIntent,
            )
            .setFullScreenIntent(pendingIntent, true)
            .build()
        // The notification is posted without a tag, so the room-derived id alone identifies it.
        getSystemService(NotificationManager::class.java)!!
            .notify(CallNotificationContract.notificationId(roomId), notification)
    }

    private fun buildPendingIntent(route: AppRoute, requestCode: Int): PendingIntent? {
        // Unlike the group-call path, push_recipient_id here comes from the stored active_user_id
        // in the "elsalor_push" preferences, not from the message data.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.putExtra("push_recipient_id", getSharedPreferences("elsalor_push", Context.MODE_PRIVATE).getString("active_user_id", null))
            ?.putRoute(route)
            ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ?: return null
        return PendingIntent.getActivity(
            this,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
