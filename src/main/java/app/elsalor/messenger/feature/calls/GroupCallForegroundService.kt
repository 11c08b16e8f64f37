/*
 * Keeps a group call running as a foreground service and reads the current call from
 * GroupCallControllerRegistry instead of holding its own copy. onStartCommand handles the intent
 * action (leave, mic or sound toggle, camera, screen share), then restarts two coroutines. One
 * re-applies the foreground state whenever the screen-share phase or call state changes. The other
 * polls once a second to post the participant count, and stops the service once the call ends or
 * no controller is registered. startForegroundCompat works out the foreground service type from
 * the camera, screen-share and pending-request fields, and skips the system call when that type
 * has not changed.
 */
package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.GroupCallState
import app.elsalor.messenger.feature.calls.GroupCallController.GroupCallUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service for the group call notification.
 *
 * Keeps a persistent notification with the participant count and call
 * actions, and stops once the call ends or the user leaves.
 */
class GroupCallForegroundService : Service() {

    /**
     * Runs on the main dispatcher with a SupervisorJob, so a failure in one collector does not
     * cancel its sibling; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Leave only delegates to the controller and leaves the running jobs alone; those jobs
        // stop the service once the state reads Ended or the registry is empty.
        if (intent?.action == ACTION_LEAVE) {
            GroupCallControllerRegistry.current?.leaveCall()
            return START_NOT_STICKY
        }

        // With no controller, startForeground is still called before stopSelf, because a start
        // made through startForegroundService must reach startForeground.
        val controller = GroupCallControllerRegistry.current
            ?: run {
                startForegroundCompat(buildNotification())
                stopSelf()
                return START_NOT_STICKY
            }
        // An ended call gets the same treatment: enter the foreground once, then stop at once.
        if (controller.state.value is GroupCallUiState.Ended) {
            startForegroundCompat(buildNotification())
            stopSelf()
            return START_NOT_STICKY
        }

        if (
            intent?.action == ACTION_TOGGLE_MIC ||
            intent?.action == ACTION_TOGGLE_SOUND
        ) {
            // Null unless the call is Active, so a toggle during any other state passes no room.
            val activeRoomId = (controller.state.value as? GroupCallUiState.Active)
                ?.groupCallState
                ?.roomId
            // Passes the active room and the room extra written by audioNotificationAction; the
            // toggle runs only when acceptsCallAction returns true.
            if (acceptsCallAction(activeRoomId, intent.getStringExtra(EXTRA_ROOM_ID))) {
                if (intent.action == ACTION_TOGGLE_MIC) {
                    controller.toggleMute()
                } else {
                    controller.toggleSelfDeafen()
                }
            }
            // Returns without rebuilding the notification or restarting jobs; the typeJob
            // collector refreshes the foreground state when the toggle changes controller state.
            return START_STICKY
        }
        if (intent?.action == ACTION_SET_CAMERA) {
            // The flag is set first so that startForegroundCompat counts the camera as allowed
            // before the controller reports local video; disabling skips that step, and a failed
            // foreground change clears the flag without telling the controller.
            pendingCameraEnable = intent.getBooleanExtra(EXTRA_IS_VIDEO_CALL, false)
            val foregroundReady = !pendingCameraEnable ||
                startForegroundCompat(buildNotification(), cameraOverride = true)
            if (foregroundReady) {
                // The controller acknowledges the camera change through the
                // callback, which then refreshes the foreground type.
                controller.setCameraEnabledFromService(pendingCameraEnable) {
                    // Clearing the flag before recomputing lets the camera type be dropped when
                    // the controller's state no longer shows local video.
                    pendingCameraEnable = false
                    startForegroundCompat(buildNotification())
                }
            } else {
                pendingCameraEnable = false
            }
        }

        if (intent?.action == ACTION_START_SCREEN_SHARE) {
            val requestId =
                intent.getStringExtra(EXTRA_SCREEN_REQUEST_ID)
            val resultCode =
                intent.getIntExtra(
                    EXTRA_RESULT_CODE,
                    Activity.RESULT_CANCELED
                )
            // From TIRAMISU on, the type-checked getParcelableExtra overload is used; older
            // releases fall back to the deprecated generic one.
            val data =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        EXTRA_CAPTURE_DATA,
                        Intent::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(
                        EXTRA_CAPTURE_DATA
                    )
                }
            // An intent whose request id is missing or not awaited by the controller is ignored
            // entirely and releases nothing.
            if (
                requestId != null &&
                controller.awaitsScreenSharePermission(requestId)
            ) {
                // Only a granted result with capture data starts sharing;
                // otherwise the pending permission request is released.
                if (
                    resultCode == Activity.RESULT_OK &&
                    data != null
                ) {
                    // Kept so that onDestroy can end the capture if the service goes away
                    // mid-share.
                    captureStop = controller.screenShareStopCallback()
                    // Recording the request makes startForegroundCompat add the media projection
                    // type while permission is still awaited, before the phase reaches Starting.
                    pendingProjectionRequest = requestId
                    val foregroundReady =
                        startForegroundCompat(buildNotification())
                    if (foregroundReady) {
                        controller.startScreenShare(
                            requestId,
                            resultCode,
                            data
                        )
                    } else {
                        // Sharing is not started without the media projection foreground type, so
                        // the request is released and no longer counted.
                        controller.cancelScreenSharePermission(requestId)
                        pendingProjectionRequest = null
                    }
                } else {
                    controller.cancelScreenSharePermission(requestId)
                }
            }
        }

        // Camera requests refresh the foreground state themselves.
        if (intent?.action != ACTION_SET_CAMERA) {
            // Every non-camera command, including start() with no action, goes through here.
            startForegroundCompat(buildNotification())
        }

        // Cancelling the previous collectors keeps repeated start commands from stacking duplicate
        // loops.
        typeJob?.cancel()
        // Keep the foreground service type in sync with screen-share phase
        // and call state changes.
        typeJob = serviceScope.launch {
            // The pair's values are unused; each emission only triggers a recompute, and an
            // unchanged type builds a notification without posting it.
            combine(controller.screenSharePhase, controller.state, ::Pair).collect {
                startForegroundCompat(buildNotification())
            }
        }

        pollingJob?.cancel()
        pollingJob = serviceScope.launch {
            while (true) {
                // Read afresh on each tick, so a replaced or removed controller is picked up
                // within a second.
                val controller = GroupCallControllerRegistry.current
                val uiState = controller?.state?.value
                when (uiState) {
                    is GroupCallUiState.Active -> {
                        // For example, with 3 participants the notification text uses the counted
                        // template and the plural word for 3, replacing the foreground
                        // notification because the id is the same.
                        startForegroundCompat(buildNotification())
                        val count = uiState.groupCallState.participants.size
                        val manager = getSystemService(NotificationManager::class.java)!!
                        manager.notify(NOTIFICATION_ID, buildNotification(count))
                    }
                    is GroupCallUiState.Ended, null -> {
                        // A null state covers an empty registry, so the service also stops when
                        // the controller disappears.
                        stopSelf()
                        break
                    }
                    else -> { /* other states: keep running */ }
                }
                // Poll every second to keep the notification fresh
                delay(1000)
            }
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Set before anything else in onDestroy so that a late collector emission cannot call
     * startForeground.
     */
    private var destroyed = false
    /**
     * The last type applied successfully; it stays null until the first success, so that first
     * call always reaches the system.
     */
    private var lastForegroundType: Int? = null
    /**
     * A stop callback from the controller, stored when screen sharing starts and invoked once in
     * onDestroy.
     */
    private var captureStop: (() -> Unit)? = null
    /**
     * A screen-share request id awaiting permission; startForegroundCompat clears it once sharing
     * is no longer allowed.
     */
    private var pendingProjectionRequest: String? = null
    /**
     * While true this forces the camera type on, until the controller's camera callback or a
     * failed foreground change clears it.
     */
    private var pendingCameraEnable = false

    private var pollingJob: Job? = null
    private var typeJob: Job? = null

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
        pollingJob?.cancel()
        typeJob?.cancel()
        captureStop?.invoke()
        captureStop = null
        serviceScope.cancel()
    }

    /**
     * The default of 0 yields the generic title text; only the polling loop passes a real count,
     * so other callers show the plain text until the next tick.
     */
    private fun buildNotification(participantCount: Int = 0): Notification {
        val text = if (participantCount > 0) {
            getString(
                R.string.group_call_notification_with_count,
                participantCount,
                resources.getQuantityString(
                    R.plurals.group_call_participant_word,
                    participantCount
                )
            )
        } else {
            getString(R.string.group_call_notification_title)
        }

        // Build a "return to call" intent for the launch activity with the group_call destination
        val returnIntent = packageManager.getLaunchIntentForPackage(packageName)
        // The room, chat and call-type extras are only added while the call is Active; otherwise
        // the activity receives the destination alone.
        val controller = GroupCallControllerRegistry.current
        val groupCall = (controller?.state?.value as? GroupCallUiState.Active)?.groupCallState
        returnIntent?.apply {
            putExtra("destination", "group_call")
            if (groupCall != null) {
                putExtra("room_id", groupCall.roomId)
                putExtra("gcall_chat_id", groupCall.chatId)
                putExtra("call_type", if (groupCall.callType == CallType.Video) "video" else "audio")
            }
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = returnIntent?.let {
            // The return, leave (NOTIFICATION_ID + 1) and per-room audio actions use different
            // request codes, keeping their PendingIntents apart; FLAG_UPDATE_CURRENT refreshes
            // their extras.
            PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val leaveIntent = Intent(this, GroupCallForegroundService::class.java).apply {
            action = ACTION_LEAVE
        }
        val leavePendingIntent = PendingIntent.getService(
            this,
            NOTIFICATION_ID + 1,
            leaveIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, "calls_ongoing")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(getString(R.string.group_call_notification_title))
            .setContentText(text)
            .setOngoing(true)
            .apply {
                pendingIntent?.let { setContentIntent(it) }
            }
        // The audio actions come before leave, so the order is mute (when shown), own sound, then
        // leave.
        audioNotificationActions().forEach(builder::addAction)
        val notification = builder
            .addAction(
                0,
                getString(R.string.group_call_notification_action_leave),
                leavePendingIntent
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        return notification
    }

    /**
     * Returns an empty list when there is no controller or the call is not Active, leaving only
     * the leave action.
     */
    private fun audioNotificationActions(): List<NotificationCompat.Action> {
        val controller = GroupCallControllerRegistry.current ?: return emptyList()
        val call = (controller.state.value as? GroupCallUiState.Active)
            ?.groupCallState
            ?: return emptyList()
        val actions = mutableListOf<NotificationCompat.Action>()
        // The mute action is hidden while own sound is off.
        if (!call.isSelfDeafened) {
            actions += audioNotificationAction(
                call = call,
                action = ACTION_TOGGLE_MIC,
                label = if (call.isLocalMuted) {
                    R.string.call_action_unmute
                } else {
                    R.string.call_action_mute
                }
            )
        }
        actions += audioNotificationAction(
            call = call,
            action = ACTION_TOGGLE_SOUND,
            label = if (call.isSelfDeafened) {
                R.string.call_action_own_sound_on
            } else {
                R.string.call_action_own_sound_off
            }
        )
        return actions
    }

    private fun audioNotificationAction(
        call: GroupCallState,
        action: String,
        @StringRes
        label: Int
    ): NotificationCompat.Action {
        // Hashing room id plus action gives the mic and sound actions of one room separate request
        // codes, and each carries its own action and room extra.
        val requestCode = "${call.roomId}:$action".hashCode()
        val intent = Intent(this, GroupCallForegroundService::class.java).apply {
            this.action = action
            putExtra(EXTRA_ROOM_ID, call.roomId)
        }
        val pendingIntent = PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action(
            0,
            getString(label),
            pendingIntent
        )
    }

    /**
     * Returns true when the computed type is already applied or startForeground succeeds, and
     * false after onDestroy or when the system call throws.
     */
    private fun startForegroundCompat(
        notification: Notification,
        cameraOverride: Boolean? = null
    ): Boolean {
        // Never call startForeground after onDestroy.
        if (destroyed) return false
        val controller = GroupCallControllerRegistry.current
        val state = controller?.state?.value as? GroupCallUiState.Active
        val phase = controller?.currentScreenSharePhase
        // Allowed while starting or sharing, or while the recorded request is still awaited by the
        // controller.
        val screenShareAllowed = phase == ScreenSharePhase.Starting ||
            phase == ScreenSharePhase.Sharing ||
            pendingProjectionRequest?.let { controller?.awaitsScreenSharePermission(it) } == true
        if (!screenShareAllowed) {
            pendingProjectionRequest = null
        }
        // Precedence goes to the pending enable flag, then the caller's override, then the Active
        // state's local video flag (false when the call is not Active).
        val cameraAllowed = if (pendingCameraEnable) {
            true
        } else {
            val videoEnabled = cameraOverride
                ?: (state?.groupCallState?.isLocalVideoEnabled == true)
            videoEnabled
        }
        // The microphone type is always included; for example, video on without sharing gives
        // MICROPHONE or CAMERA.
        val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            (if (cameraAllowed) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
            (if (screenShareAllowed) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
        // With an unchanged type the passed notification is not posted, so text updates rely on
        // the poller's notify.
        if (lastForegroundType == type) return true
        return try {
            // Only Q and later accept a type; older releases start the foreground without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }
            lastForegroundType = type
            true
        } catch (error: Exception) {
            // lastForegroundType stays unchanged on failure, so the next call tries the same type
            // again.
            Log.w("GroupCallFGS", "Foreground type update failed", error)
            false
        }
    }

    companion object {
        /**
         * Shared by startForeground and the poller's notify, so both update the same notification.
         */
        private const val NOTIFICATION_ID = 9100
        private const val EXTRA_ROOM_ID = "room_id"
        private const val ACTION_LEAVE = "app.elsalor.messenger.group_calls.action.LEAVE"
        private const val ACTION_TOGGLE_MIC =
            "app.elsalor.messenger.group_calls.action.MIC"
        private const val ACTION_TOGGLE_SOUND =
            "app.elsalor.messenger.group_calls.action.SOUND"
        private const val ACTION_START_SCREEN_SHARE =
            "app.elsalor.messenger.group_calls.action.SCREEN"
        private const val ACTION_SET_CAMERA =
            "app.elsalor.messenger.group_calls.action.CAMERA"
        private const val EXTRA_SCREEN_REQUEST_ID = "screen_request_id"
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_CAPTURE_DATA = "data"
        private const val EXTRA_IS_VIDEO_CALL = "extra_is_video_call"

        /**
         * Sends an intent with no action, so onStartCommand runs its general path: refresh the
         * foreground state and restart both jobs.
         */
        fun start(
            context: Context,
            isVideoCall: Boolean = false
        ) {
            val intent = Intent(context, GroupCallForegroundService::class.java)
                .putExtra(EXTRA_IS_VIDEO_CALL, isVideoCall)
            context.startForegroundService(intent)
        }

        /**
         * Carries the request id, result code and capture intent that the screen-share branch
         * needs; the branch acts only if the controller still awaits that id.
         */
        fun startScreenShare(
            context: Context,
            requestId: String,
            resultCode: Int,
            data: Intent
        ) {
            context.startService(
                Intent(
                    context,
                    GroupCallForegroundService::class.java
                )
                    .setAction(ACTION_START_SCREEN_SHARE)
                    .putExtra(
                        EXTRA_SCREEN_REQUEST_ID,
                        requestId
                    )
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_CAPTURE_DATA, data)
            )
        }

        /**
         * Passes the desired camera state as EXTRA_IS_VIDEO_CALL, which the camera branch reads
         * into pendingCameraEnable.
         */
        fun updateCamera(context: Context, enabled: Boolean) {
            context.startService(
                Intent(
                    context,
                    GroupCallForegroundService::class.java
                )
                    .setAction(ACTION_SET_CAMERA)
                    .putExtra(EXTRA_IS_VIDEO_CALL, enabled)
            )
        }

        /**
         * Stopping leads to onDestroy, which cancels the jobs, ends any screen capture and cancels
         * the scope.
         */
        fun stop(context: Context) {
            context.stopService(
                Intent(
                    context,
                    GroupCallForegroundService::class.java
                )
            )
        }
    }
}
