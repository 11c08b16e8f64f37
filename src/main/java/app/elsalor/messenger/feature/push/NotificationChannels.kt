/*
 * Registers the app's notification channels and maps the user's sound and vibration settings to
 * the channel ID a notification should be posted to. createAll builds four message channels and
 * four incoming-call channels, one for each sound/vibration combination, plus a quiet ongoing-call
 * channel. ensureBadgeVariants then clones each registered channel except the ongoing-call one
 * under a "_no_badge" suffix. callChannelId and messageChannelId choose a base ID from the
 * settings and add that same suffix when badges are off, so their results name a registered
 * channel only after createAll and then ensureBadgeVariants have run, in that order.
 */
package app.elsalor.messenger.feature.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

object NotificationChannels {
    const val MESSAGES = "messages"
    const val CALLS_INCOMING = "calls_incoming_v2"
    const val CALLS_INCOMING_NO_VIBRATION = "calls_incoming_no_vibration"
    const val CALLS_ONGOING = "calls_ongoing"

    private const val MESSAGES_SOUND_ONLY = "messages_sound_only"
    private const val MESSAGES_VIBRATION_ONLY = "messages_vibration_only"
    private const val MESSAGES_SILENT = "messages_silent"
    private const val CALLS_VIBRATION_ONLY = "calls_incoming_vibration_only"
    private const val CALLS_SILENT = "calls_incoming_silent"

    fun createAll(context: Context) {
        // The non-null assertion throws if the service lookup returns null.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // "calls_incoming" matches no constant here; incoming calls use CALLS_INCOMING, so any
        // channel still registered under the bare ID is removed.
        manager.deleteNotificationChannel("calls_incoming")

        // One message channel per sound/vibration combination; all four share a description and
        // differ only in name and the two flags.
        listOf(
            createMessageChannel(
                id = MESSAGES,
                name = context.getString(R.string.push_channel_messages),
                description = context.getString(R.string.push_channel_messages_description),
                soundEnabled = true,
                vibrationEnabled = true,
            ),
            createMessageChannel(
                id = MESSAGES_SOUND_ONLY,
                name = context.getString(R.string.push_channel_messages_sound_only),
                description = context.getString(R.string.push_channel_messages_description),
                soundEnabled = true,
                vibrationEnabled = false,
            ),
            createMessageChannel(
                id = MESSAGES_VIBRATION_ONLY,
                name = context.getString(R.string.push_channel_messages_vibration_only),
                description = context.getString(R.string.push_channel_messages_description),
                soundEnabled = false,
                vibrationEnabled = true,
            ),
            createMessageChannel(
                id = MESSAGES_SILENT,
                name = context.getString(R.string.push_channel_messages_silent),
                description = context.getString(R.string.push_channel_messages_description),
                soundEnabled = false,
                vibrationEnabled = false,
            ),
        ).forEach { manager.createNotificationChannel(it) }

        // Ringtone usage rather than notification usage, so the two sounding call channels play
        // their sound as a ringtone; both reuse these attributes and the default ringtone URI.
        val ringtoneAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        manager.createNotificationChannel(
            NotificationChannel(
                CALLS_INCOMING,
                context.getString(R.string.push_channel_incoming_calls),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.push_channel_incoming_calls_description)
                setSound(ringtoneUri, ringtoneAttributes)
                enableVibration(true)
                // Alternating off/on durations in milliseconds: start at once, vibrate 1000 ms,
                // then pause 1000 ms.
                vibrationPattern = longArrayOf(0L, 1_000L, 1_000L)
                enableLights(true)
            },
        )

        manager.createNotificationChannel(
            NotificationChannel(
                CALLS_INCOMING_NO_VIBRATION,
                context.getString(R.string.push_channel_incoming_calls_no_vibration),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.push_channel_incoming_calls_description)
                setSound(ringtoneUri, ringtoneAttributes)
                enableVibration(false)
                enableLights(true)
            },
        )

        // The two soundless call channels reuse the incoming-call name and set no description, so
        // only their IDs tell them apart.
        listOf(
            Pair(CALLS_VIBRATION_ONLY, true),
            Pair(CALLS_SILENT, false),
        ).forEach { (id, vibrationEnabled) ->
            manager.createNotificationChannel(
                NotificationChannel(
                    id,
                    context.getString(R.string.push_channel_incoming_calls),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    // Sound is cleared explicitly, since a new channel otherwise keeps the
                    // platform's default notification sound.
                    setSound(null, null)
                    enableVibration(vibrationEnabled)
                    if (vibrationEnabled) {
                        vibrationPattern = longArrayOf(0L, 1_000L, 1_000L)
                    }
                },
            )
        }

        // Low importance keeps the ongoing-call notification from sounding or interrupting;
        // ensureBadgeVariants also skips this channel.
        manager.createNotificationChannel(
            NotificationChannel(
                CALLS_ONGOING,
                context.getString(R.string.push_channel_ongoing_calls),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.push_channel_ongoing_calls_description)
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
            },
        )
    }

    /** Creates a no-badge variant of each existing channel except the ongoing-call one. */
    fun ensureBadgeVariants(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Existing variants are skipped, so a repeat call re-registers "x_no_badge" instead of
        // building "x_no_badge_no_badge".
        val channels = manager.notificationChannels.filter {
            !it.id.endsWith("_no_badge") && it.id != CALLS_ONGOING
        }
        channels.forEach { channel ->
            val variant = NotificationChannel(
                "${channel.id}_no_badge",
                channel.name,
                channel.importance,
            ).apply {
                description = channel.description
                // Sound, vibration and lights come from the source channel as the manager reports
                // it now, so a variant follows the settings its source has when this runs.
                setSound(channel.sound, channel.audioAttributes)
                enableVibration(channel.shouldVibrate())
                // A null pattern would turn vibration off again, so only a set one is copied.
                channel.vibrationPattern?.let { vibrationPattern = it }
                enableLights(channel.shouldShowLights())
                setShowBadge(false)
            }
            manager.createNotificationChannel(variant)
        }
    }

    fun callChannelId(settings: NotificationSettings, badgeEnabled: Boolean = true): String {
        // Example: calls with sound but no vibration give CALLS_INCOMING_NO_VIBRATION, and with
        // badgeEnabled false the result is "calls_incoming_no_vibration_no_badge".
        val base = when {
            settings.callSoundsEnabled && settings.callVibrationEnabled -> CALLS_INCOMING
            settings.callSoundsEnabled -> CALLS_INCOMING_NO_VIBRATION
            settings.callVibrationEnabled -> CALLS_VIBRATION_ONLY
            else -> CALLS_SILENT
        }
        return if (badgeEnabled) base else "${base}_no_badge"
    }

    fun messageChannelId(settings: NotificationSettings, badgeEnabled: Boolean = true): String {
        // Vibration here reads settings.vibrationEnabled, not a message-specific flag; for
        // example, sounds off with vibration on gives "messages_vibration_only".
        val base = when {
            settings.messageSoundsEnabled && settings.vibrationEnabled -> MESSAGES
            settings.messageSoundsEnabled -> MESSAGES_SOUND_ONLY
            settings.vibrationEnabled -> MESSAGES_VIBRATION_ONLY
            else -> MESSAGES_SILENT
        }
        return if (badgeEnabled) base else "${base}_no_badge"
    }

    private fun createMessageChannel(
        id: String,
        name: String,
        description: String,
        soundEnabled: Boolean,
        vibrationEnabled: Boolean,
    ): NotificationChannel {
        // Default importance lets message notifications make sound without the high importance
        // that the incoming-call channels use.
        return NotificationChannel(
            id,
            name,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            this.description = description
            enableVibration(vibrationEnabled)
            // Sounding channels use the default notification tone with notification usage, unlike
            // the ringtone given to call channels.
            if (soundEnabled) {
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            } else {
                // Sound is cleared explicitly so that the sound-off variants stay silent.
                setSound(null, null)
            }
        }
    }
}
