/*
 * Keeps a call running as an Android foreground service with an ongoing call notification, reading
 * call data from the application's CallControllerHolder: the live CallController when there is
 * one, otherwise the persisted call snapshot. Intents from notification buttons and from the
 * companion helpers carry hang-up, mic, sound, camera and screen-share requests into
 * onStartCommand, which forwards them to the controller. Each path into the foreground goes
 * through startForegroundCompat, which derives a type set from microphone, camera and media
 * projection state and calls startForeground only when that set differs from the last one. Two
 * main-thread coroutines keep it current: one follows the screen-share and local-video flows, the
 * other polls the call state and stops the service once no call remains. onDestroy sets a flag
 * that blocks later foreground calls and runs the screen-capture stop callback.
 */
package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

import app.elsalor.messenger.core.common.model.CallNotificationContract
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.combine

class CallForegroundService : Service() {
    /**
     * Main dispatcher keeps notification and foreground calls on the main thread; the
     * SupervisorJob stops a failure in one of the two jobs from cancelling the other.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Both jobs are cancelled and relaunched on each full start command, so only one loop and one
     * collector run at a time.
     */
    private var pollingJob: Job? = null
    private var typeJob: Job? = null
    /**
     * Stop callback taken from the controller when a screen share starts; onDestroy invokes it
     * once and clears it.
     */
    private var captureStop: (() -> Unit)? = null
    private var owner: CallController? = null
    /**
     * Request id whose projection permission was granted but whose share may not yet report
     * Starting or Sharing; it keeps the media projection type in the set meanwhile, and
     * startForegroundCompat clears it as soon as projection is false.
     */
    private var pendingProjectionRequest: String? = null
    /**
     * True while a camera enable is in flight, forcing the camera type into the set until the
     * controller's completion callback clears it.
     */
    private var pendingCameraEnable = false
    /**
     * Type set last passed to startForeground; null until the first call, so the first call always
     * goes through.
     */
    private var lastForegroundType: Int? = null
    private var destroyed = false

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_HANG_UP) {
            // Without a live controller the hang-up is queued against the persisted call.
            getCallController()?.hangUp() ?: getCallControllerHolder()
                ?.persistedCallSnapshot
                ?.callId
                ?.let {
                    getCallControllerHolder()?.queuePendingCallAction(
                        it,
                        PendingCallActionKind.End,
                    )
                }
            // Hang-up returns before any foreground or job setup, and NOT_STICKY keeps the system
            // from recreating the service for it.
            return START_NOT_STICKY
        }
        owner = getCallController()
        val state = owner?.state?.value
        // Ended, Failed, Idle or no controller at all counts as no live call; the service then
        // carries on only if a persisted snapshot exists.
        if (
            state == null ||
            state is CallState.Ended ||
            state is CallState.Failed ||
            state is CallState.Idle
        ) {
            val persistedCall = getCallControllerHolder()?.persistedCallSnapshot
            if (persistedCall == null) {
                // Entering the foreground before stopSelf meets the startForegroundService rule
                // that a started service must call startForeground, even when it stops at once.
                startForegroundCompat(buildNotification())
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Toggles run only when acceptsCallAction accepts the active call's id together with the
        // intent's call_id. The early return skips the foreground refresh; the polling loop
        // reposts the notification with the new labels on its next tick.
        if (intent?.action == ACTION_TOGGLE_MIC || intent?.action == ACTION_TOGGLE_SOUND) {
            val activeState = owner?.state?.value as? CallState.Active
            if (acceptsCallAction(activeState?.info?.callId, intent.getStringExtra("call_id"))) {
                if (intent.action == ACTION_TOGGLE_MIC) {
                    owner?.toggleMute()
                } else {
                    owner?.toggleSelfDeafen()
                }
            }
            return START_STICKY
        }
        // The pending flag is set before anything else so the forced startForeground already
        // includes the camera type before capture begins. Example: enabled=true gives
        // MICROPHONE|CAMERA at once. For disabling, nothing is forced; the type narrows only in
        // the controller's callback.
        if (intent?.action == ACTION_SET_CAMERA) {
            val enabled = intent.getBooleanExtra(EXTRA_CAMERA_ENABLED, false)
            try {
                pendingCameraEnable = enabled
                if (enabled) {
                    startForegroundCompat(buildNotification(), cameraOverride = true)
                }
                // The callback clears the pending flag and recomputes the type from
                // isLocalVideoEnabled, so the camera type stays exactly as long as video is on.
                owner?.setCameraEnabledFromService(enabled) {
                    pendingCameraEnable = false
                    startForegroundCompat(buildNotification())
                }
            } catch (e: Exception) {
                // On failure the flag is cleared so later type computations no longer force the
                // camera.
                pendingCameraEnable = false
                Log.w(TAG, "Camera foreground failed", e)
            }
        }
        // Carries the result of the screen-capture permission request; API 33 and above use the
        // typed getParcelableExtra overload.
        if (intent?.action == ACTION_START_SCREEN_SHARE) {
            val currentOwner = getCallController()
            val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
            val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
            val data =
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(EXTRA_DATA, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(EXTRA_DATA)
                }
            // Only the request the controller is still waiting for is handled; unknown or stale
            // request ids are ignored.
            if (
                currentOwner != null &&
                    requestId != null &&
                    currentOwner.awaitsScreenSharePermission(requestId)
            ) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The stop callback and pending id are stored before startForeground so the
                    // projection type is already in the set when the share starts.
                    captureStop = currentOwner.screenShareStopCallback()
                    pendingProjectionRequest = requestId
                    try {
                        startForegroundCompat(buildNotification())
                        currentOwner.startScreenShare(requestId, resultCode, data)
                    } catch (e: Exception) {
                        // If entering the foreground or starting the share throws, the permission
                        // is cancelled and the pending id dropped, so the retry computes a type
                        // without media projection.
                        currentOwner.cancelScreenSharePermission(requestId)
                        pendingProjectionRequest = null
                        Log.w(TAG, "Screen foreground failed", e)
                        startForegroundCompat(buildNotification())
                    }
                } else {
                    // A declined or dataless permission result cancels the waiting request.
                    currentOwner.cancelScreenSharePermission(requestId)
                }
            }
        }
        // The camera branch has already handled the foreground itself, including the forced camera
        // type.
        if (intent?.action != ACTION_SET_CAMERA) {
            startForegroundCompat(buildNotification())
        }
        typeJob?.cancel()
        owner?.let { currentOwner ->
            typeJob =
                serviceScope.launch {
                    // Pair only joins the two flows; any new value from either one recomputes the
                    // type set through startForegroundCompat.
                    combine(
                            currentOwner.screenSharePhase,
                            currentOwner.isLocalVideoEnabled,
                            ::Pair,
                        )
                        .collect { startForegroundCompat(buildNotification()) }
                }
        }
        pollingJob?.cancel()
        // Refreshes the ongoing notification every 500 ms until the call is gone.
        pollingJob =
            serviceScope.launch {
                // Gives up the main thread once before the first tick.
                yield()
                while (true) {
                    val currentOwner = getCallController()
                    val persistedCall = getCallControllerHolder()?.persistedCallSnapshot
                    // Passing both state and snapshot lets the description switch to restoring
                    // when only the snapshot is known.
                    startForegroundCompat(
                        buildNotification(
                            currentOwner?.state?.value,
                            persistedCall,
                        )
                    )
                    // Reposts the notification under the id derived from the call id, so label and
                    // state changes show even when the type set and startForeground stay
                    // unchanged.
                    val manager = getSystemService(NotificationManager::class.java)!!
                    when (val current = currentOwner?.state?.value) {
                        is CallState.Connecting ->
                            manager.notify(
                                current.info.callId.notificationId(),
                                buildNotification(current),
                            )
                        is CallState.Active ->
                            manager.notify(
                                current.info.callId.notificationId(),
                                buildNotification(current),
                            )
                        is CallState.Restoring ->
                            manager.notify(
                                current.info.callId.notificationId(),
                                buildNotification(current),
                            )
                        is CallState.Ended,
                        is CallState.Failed,
                        is CallState.Idle -> {
                            // Ending the loop here relies on stopSelf leading to onDestroy, which
                            // cancels the remaining jobs.
                            stopSelf()
                            return@launch
                        }
                        else -> {
                            // Reached when there is no controller; the snapshot keeps the
                            // notification alive, and with no snapshot either the service stops.
                            val persistedState = persistedCall
                            if (persistedState == null) {
                                stopSelf()
                                return@launch
                            }
                            manager.notify(
                                persistedState.callId.notificationId(),
                                buildNotification(null, persistedState),
                            )
                        }
                    }
                    delay(500)
                }
            }
        return START_STICKY
    }

    override fun onDestroy() {
        // Set first so a collector or loop turn that runs during teardown returns early in
        // startForegroundCompat instead of re-entering the foreground.
        destroyed = true
        super.onDestroy()
        pollingJob?.cancel()
        typeJob?.cancel()
        captureStop?.invoke()
        captureStop = null
        serviceScope.cancel()
    }

    /**
     * Called with no arguments, it yields the fallback notification. Example: no state and no
     * snapshot gives the default caller name, callId "restoring-call" and the in-progress
     * description; a snapshot with a null state gives the restoring description.
     */
    private fun buildNotification(
        state: CallState? = null,
        persistedCall: PersistedCallSnapshot? = null,
    ): Notification {
        val activeInfo =
            when (state) {
                is CallState.Connecting -> state.info
                is CallState.Active -> state.info
                is CallState.Restoring -> state.info
                else -> null
            }
        val remoteName = activeInfo?.remoteName
            ?: persistedCall?.remoteName
            ?: getString(R.string.call_notification_default_caller)
        val callId = activeInfo?.callId
            ?: persistedCall?.callId
            ?: "restoring-call"
        val callType =
            when {
                activeInfo != null -> activeInfo.callType
                persistedCall != null -> persistedCall.callType
                else -> CallType.Video
            }
        // Opens the launcher activity with destination and call_id extras. The request code
        // derived from the call id keeps PendingIntents for different calls apart, and
        // FLAG_UPDATE_CURRENT refreshes their extras. It is null when there is no launch intent.
        val contentIntent =
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                putExtra("destination", "call")
                putExtra("call_id", callId)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }?.let {
                PendingIntent.getActivity(
                    this,
                    callId.notificationId(),
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        // The request code comes from "$callId:end" so it differs from the content intent's code.
        // The intent carries no call id; onStartCommand hangs up whatever call is live or
        // persisted.
        val hangUpIntent =
            PendingIntent.getService(
                this,
                "$callId:end".notificationId(),
                Intent(this, CallForegroundService::class.java).setAction(ACTION_HANG_UP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val description =
            if (state is CallState.Restoring || (persistedCall != null && state == null)) {
                getString(R.string.call_notification_restoring)
            } else {
                getString(R.string.call_notification_in_progress)
            }
        // Android S and above get the platform CallStyle; older versions get the compat
        // notification with an explicit end button.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            buildCallStyleNotification(
                remoteName = remoteName,
                contentIntent = contentIntent,
                hangUpPendingIntent = hangUpIntent,
                description = description,
            )
        } else {
            buildCompatNotification(
                remoteName = remoteName,
                contentIntent = contentIntent,
                hangUpPendingIntent = hangUpIntent,
                description = description,
            )
        }
    }

    /**
     * NewApi is suppressed because buildNotification only calls this on S and above.
     */
    @Suppress("NewApi")
    private fun buildCallStyleNotification(
        remoteName: String,
        contentIntent: PendingIntent?,
        hangUpPendingIntent: PendingIntent,
        description: String,
    ): Notification {
        val caller = Person.Builder().setName(remoteName).setImportant(true).build()
        return Notification.Builder(this, "calls_ongoing")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setStyle(Notification.CallStyle.forOngoingCall(caller, hangUpPendingIntent))
            .setContentText(description)
            .setOngoing(true)
            .apply {
                if (contentIntent != null) {
                    setContentIntent(contentIntent)
                }
                // Compat actions are copied field by field into the platform builder, keeping
                // their zero icon.
                audioNotificationActions().forEach { action ->
                    addAction(action.icon, action.title, action.actionIntent)
                }
            }
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * The title carries the caller, the audio actions come first, and the end action is added
     * last.
     */
    private fun buildCompatNotification(
        remoteName: String,
        contentIntent: PendingIntent?,
        hangUpPendingIntent: PendingIntent,
        description: String,
    ): Notification {
        return NotificationCompat.Builder(this, "calls_ongoing")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(remoteName)
            .setContentText(description)
            .setOngoing(true)
            .apply {
                if (contentIntent != null) {
                    setContentIntent(contentIntent)
                }
                audioNotificationActions().forEach(::addAction)
            }
            .addAction(
                android.R.drawable.ic_menu_call,
                getString(R.string.call_notification_action_end),
                hangUpPendingIntent,
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Buttons exist only for an Active call. The mic toggle is hidden while self-deafened.
     * Example: muted and not deafened gives [unmute, own sound off]; deafened gives only [own
     * sound on].
     */
    private fun audioNotificationActions(): List<NotificationCompat.Action> {
        val currentOwner = getCallController() ?: return emptyList()
        val activeState = currentOwner.state.value as? CallState.Active ?: return emptyList()
        val actions = mutableListOf<NotificationCompat.Action>()
        if (!currentOwner.isSelfDeafened.value) {
            actions +=
                audioNotificationAction(
                    active = activeState,
                    action = ACTION_TOGGLE_MIC,
                    labelRes =
                        if (currentOwner.isMuted.value) {
                            R.string.call_action_unmute
                        } else {
                            R.string.call_action_mute
                        },
                )
        }
        actions +=
            audioNotificationAction(
                active = activeState,
                action = ACTION_TOGGLE_SOUND,
                labelRes =
                    if (currentOwner.isSelfDeafened.value) {
                        R.string.call_action_own_sound_on
                    } else {
                        R.string.call_action_own_sound_off
                    },
            )
        return actions
    }

    /**
     * The request code built from call id and action keeps the mic and sound intents from
     * replacing each other. The call_id extra is what onStartCommand checks before toggling.
     */
    private fun audioNotificationAction(
        active: CallState.Active,
        action: String,
        @StringRes labelRes: Int,
    ): NotificationCompat.Action {
        return NotificationCompat.Action(
            0,
            getString(labelRes),
            PendingIntent.getService(
                this,
                "${active.info.callId}:$action".notificationId(),
                Intent(this, CallForegroundService::class.java)
                    .setAction(action)
                    .putExtra("call_id", active.info.callId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }

    /**
     * Computes the needed foreground type set and re-enters the foreground only when that set
     * changes.
     */
    private fun startForegroundCompat(
        notification: Notification,
        cameraOverride: Boolean? = null,
    ) {
        if (destroyed) return
        val persistedCall = getCallControllerHolder()?.persistedCallSnapshot
        val controllerState = getCallController()?.state?.value
        val callType =
            when (controllerState) {
                is CallState.Connecting -> controllerState.info.callType
                is CallState.Active -> controllerState.info.callType
                is CallState.Restoring -> controllerState.info.callType
                else -> persistedCall?.callType
            }
        val currentOwner = getCallController()
        // Elvis binds tighter than ||, so a pending enable wins, then an explicit override, then
        // the controller's video flag, then the call type. Example: no controller and a persisted
        // Video call gives camera=true.
        val camera =
            pendingCameraEnable ||
                cameraOverride
                    ?: currentOwner?.isLocalVideoEnabled?.value ?: (callType == CallType.Video)
        // Projection holds while a share is Starting or Sharing, or while the pending request is
        // still awaiting permission.
        val projection =
            currentOwner?.currentScreenSharePhase == ScreenSharePhase.Starting ||
                currentOwner?.currentScreenSharePhase == ScreenSharePhase.Sharing ||
                pendingProjectionRequest?.let { currentOwner?.awaitsScreenSharePermission(it) } == true
        if (!projection) {
            pendingProjectionRequest = null
        }
        // The service is only restarted in the foreground when its type set changes.
        val type =
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                (if (camera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                (if (projection) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
        if (lastForegroundType == type) return
        // The persisted call id is preferred over the controller's, falling back to
        // "restoring-call", so the id follows the snapshot whenever one exists.
        val notificationId =
            (persistedCall?.callId
                ?: when (controllerState) {
                    is CallState.Connecting -> controllerState.info.callId
                    is CallState.Active -> controllerState.info.callId
                    is CallState.Restoring -> controllerState.info.callId
                    else -> "restoring-call"
                })
                .notificationId()
        // Below Q, startForeground takes no type argument, though the set is still recorded for
        // change detection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, type)
        } else {
            @Suppress("DEPRECATION")
            startForeground(notificationId, notification)
        }
        lastForegroundType = type
    }

    private fun getCallController(): CallController? =
        getCallControllerHolder()?.activeCallController

    /**
     * Null when the application context does not implement CallControllerHolder; every caller then
     * falls through to its no-call path.
     */
    private fun getCallControllerHolder(): CallControllerHolder? =
        applicationContext as? CallControllerHolder

    /**
     * Maps a call id, or a derived key such as "$callId:end", to an int through
     * CallNotificationContract, for notification ids and PendingIntent request codes.
     */
    private fun String.notificationId(): Int = CallNotificationContract.notificationId(this)

    companion object {
        private const val TAG = "CallForegroundService"
        const val EXTRA_REQUEST_ID = "screen_request_id"
        const val EXTRA_RESULT_CODE = "result_code"
        const val EXTRA_DATA = "data"
        private const val EXTRA_CAMERA_ENABLED = "camera_enabled"
        const val ACTION_HANG_UP = "app.elsalor.messenger.calls.action.HANG_UP"
        const val ACTION_START_SCREEN_SHARE = "app.elsalor.messenger.calls.action.START_SCREEN_SHARE"
        private const val ACTION_SET_CAMERA = "app.elsalor.messenger.calls.action.CAMERA"
        private const val ACTION_TOGGLE_MIC = "app.elsalor.messenger.calls.action.MIC"
        private const val ACTION_TOGGLE_SOUND = "app.elsalor.messenger.calls.action.SOUND"

        // Uses startForegroundService, so onStartCommand must reach startForeground, which happens
        // on each path except hang-up and the mic and sound toggles.
        fun start(context: Context) {
            context.startForegroundService(Intent(context, CallForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }

        // Forwards a screen-capture permission result; onStartCommand acts on it only if the
        // controller still awaits requestId.
        fun startScreenShare(
            context: Context,
            requestId: String,
            resultCode: Int,
            data: Intent,
        ) {
            context.startService(
                Intent(context, CallForegroundService::class.java)
                    .setAction(ACTION_START_SCREEN_SHARE)
                    .putExtra(EXTRA_REQUEST_ID, requestId)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
            )
        }

        // Routes a camera change through the service so the camera foreground type is raised
        // before capture and lowered once the controller reports back.
        fun updateCamera(context: Context, enabled: Boolean) {
            context.startService(
                Intent(context, CallForegroundService::class.java)
                    .setAction(ACTION_SET_CAMERA)
                    .putExtra(EXTRA_CAMERA_ENABLED, enabled)
            )
        }
    }
}
