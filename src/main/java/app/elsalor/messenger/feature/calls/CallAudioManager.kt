/*
 * Runs the device audio session for a call. startCall saves the prior mode, speakerphone and
 * mic-mute state, requests exclusive transient focus and switches to communication mode. It then
 * registers device, communication-device and broadcast listeners, and endCall undoes each of these
 * steps. Routes are rebuilt either from the Android S communication-device API or from a legacy
 * scan of outputs, and preferredCallAudioRoute picks one to apply. Routes that fail to apply go
 * into a rejected set and are skipped. Routes, the selected id and the interruption flag are
 * published as StateFlows. routingGeneration is bumped on each start and full end, so posted
 * callbacks from an older session do nothing.
 */
package app.elsalor.messenger.feature.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import app.elsalor.messenger.core.common.model.CallType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallAudioManager(
    private val context: Context,
    private val listener: Listener? = null
) {
    /**
     * Called from updateInterruptionState, and only when the interrupted flag actually flips.
     */
    fun interface Listener {
        fun onInterruptionStateChanged(interrupted: Boolean)
    }
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Main-looper handler, or null when there is no main looper; nearly every use is a null-safe
     * call that then does nothing.
     */
    private val mainHandler by lazy {
        Looper.getMainLooper()?.let(::Handler)
    }
    private val _availableRoutes = MutableStateFlow<List<CallAudioRoute>>(emptyList())
    val availableRoutes: StateFlow<List<CallAudioRoute>> = _availableRoutes.asStateFlow()

    private val _selectedRouteId = MutableStateFlow<String?>(null)
    val selectedRouteId: StateFlow<String?> = _selectedRouteId.asStateFlow()

    /**
     * Read each time a cue is about to play. Returning false skips playCue cues and makes
     * endCall(cue) end the call without a cue.
     */
    var soundsEnabled: () -> Boolean = { true }

    private var activeCallType: CallType? = null
    /**
     * Captured in startCall before any change and written back in endCall.
     */
    private var previousMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeakerState: Boolean = false
    private var previousMicMute: Boolean = false
    private var isStarted = false
    /**
     * True while an ending cue plays. Refreshes and route selection are refused meanwhile, and a
     * new startCall first finishes the pending end.
     */
    private var endingWithCue = false
    /**
     * A Bluetooth route that was requested but not yet confirmed as the communication device;
     * bluetoothRouteTimeout rejects it if confirmation does not come.
     */
    private var pendingBluetoothRouteId: String? = null
    /**
     * Re-entrancy guard: a refreshRoutes call made while one is already running returns
     * immediately.
     */
    private var refreshingRoutes = false
    private var communicationListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    private var noisyReceiverRegistered = false
    /**
     * Set from the SCO broadcast; before Android S a Bluetooth route is only reported as selected
     * once this is true.
     */
    private var legacyScoConnected = false
    /**
     * Route ids that failed to apply or timed out. Automatic selection skips them until the user
     * picks one again in selectRoute or it drops out of the route list.
     */
    private val rejectedRoutes = mutableSetOf<String>()
    private var cuePlayer: CallCuePlayer? = null
    /**
     * Fires 2500 ms after a Bluetooth request with no confirmation: it rejects that route and
     * refreshes, so the next candidate is tried.
     */
    private val bluetoothRouteTimeout = Runnable {
        pendingBluetoothRouteId?.let(rejectedRoutes::add)
        pendingBluetoothRouteId = null
        refreshRoutes()
    }
    /**
     * Kept as one instance so scheduleRouteRefresh can remove an already queued copy before
     * posting, merging bursts of device events into one refresh.
     */
    private val refreshRoutesTask = Runnable { refreshRoutes() }
    /**
     * The user's own mute choice; applyCurrentMuteState combines it with the interruption state.
     */
    private var userMuted = false

    private var hasAudioFocus = false
    private var isInterrupted = false
    private val _interruptionState = MutableStateFlow(false)
    val interruptionState: StateFlow<Boolean> = _interruptionState.asStateFlow()

    val interrupted: Boolean get() = isInterrupted
    private var focusRequest: AudioFocusRequest? = null
    private var routingGeneration = 0L

    /**
     * Focus gain clears the interruption, reapplies mute and refreshes routes. Any loss marks the
     * call interrupted, which mutes the mic, and drops the cue player. If an ending cue was
     * playing, the call is ended at once. Communication mode is kept in both cases.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasAudioFocus = true
                if (isStarted) {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    updateInterruptionState(false)
                    applyCurrentMuteState()
                    refreshRoutes()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                hasAudioFocus = false
                if (isStarted) {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    updateInterruptionState(true)
                    applyCurrentMuteState()
                    cuePlayer?.release()
                    cuePlayer = null
                    if (endingWithCue) endCall()
                }
            }
        }
    }

    /**
     * Any added or removed device triggers a merged route refresh.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            scheduleRouteRefresh()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            scheduleRouteRefresh()
        }
    }

    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) {
                val scoState = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                )
                legacyScoConnected = scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                // SCO dropping while a Bluetooth route is pending counts as that route failing;
                // the sticky state replayed on registering is no drop.
                if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && !isInitialStickyBroadcast) {
                    pendingBluetoothRouteId?.let(rejectedRoutes::add)
                    clearPendingBluetoothRoute()
                }
            }
            // Becoming-noisy is sent when output such as a headset is unplugged; both it and SCO
            // changes trigger a merged route refresh.
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY ||
                intent?.action == AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
            ) {
                scheduleRouteRefresh()
            }
        }
    }

    private fun scheduleRouteRefresh() {
        // Device events are ignored when no call is running or an ending cue is playing.
        if (!isStarted || endingWithCue) return
        mainHandler?.removeCallbacks(refreshRoutesTask)
        mainHandler?.post(refreshRoutesTask)
    }

    private fun clearPendingBluetoothRoute() {
        pendingBluetoothRouteId = null
        mainHandler?.removeCallbacks(bluetoothRouteTimeout)
    }

    /**
     * The generation is captured at call time, so a cue queued before an endCall or a new
     * startCall is dropped. The player is created on first use and reused.
     */
    fun playCue(cue: CallCue) {
        val callbackGeneration = routingGeneration
        onAudioThread {
            if (!isStarted || callbackGeneration != routingGeneration || isInterrupted || !soundsEnabled()) return@onAudioThread
            val player = cuePlayer ?: CallCuePlayer(context.applicationContext).also { cuePlayer = it }
            player.play(cue)
        }
    }

    private fun onAudioThread(action: () -> Unit) {
        // Runs inline on the main thread, otherwise posts to it; with no main handler the action
        // is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler?.post(action)
    }

    /**
     * A second call while a call is running only updates the call type, mute state and routes. A
     * pending ending cue is finished first, so the new call starts from a full setup.
     */
    fun startCall(callType: CallType) {
        if (endingWithCue) endCall()
        if (isStarted) {
            activeCallType = callType
            applyCurrentMuteState()
            refreshRoutes()
            return
        }
        activeCallType = callType
        // The new generation makes callbacks captured in any earlier session ignore themselves.
        routingGeneration += 1
        isStarted = true
        previousMode = audioManager.mode
        @Suppress("DEPRECATION")
        previousSpeakerState = audioManager.isSpeakerphoneOn
        previousMicMute = audioManager.isMicrophoneMute

        // A refused focus request marks the call interrupted, so applyCurrentMuteState below mutes
        // the mic.
        requestAudioFocus()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        registerAudioDeviceCallback()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callbackGeneration = routingGeneration
            // Mirrors the system's current communication device into selectedRouteId and confirms
            // a pending Bluetooth route once it becomes current.
            communicationListener = AudioManager.OnCommunicationDeviceChangedListener { device ->
                if (isStarted && callbackGeneration == routingGeneration) {
                    val selectedRoute = device?.toCallRoute()
                    _selectedRouteId.value = selectedRoute?.id
                    if (selectedRoute?.id == pendingBluetoothRouteId) clearPendingBluetoothRoute()
                }
            }.also { audioManager.addOnCommunicationDeviceChangedListener(context.mainExecutor, it) }
        }
        registerNoisyReceiver()
        applyCurrentMuteState()
        refreshRoutes()
    }

    /**
     * With a cue, the cue is played and endCall() runs when it finishes; further cue calls are
     * ignored while one is pending. If focus is lost or sounds are disabled, the call ends without
     * the cue. Without a cue, the full teardown runs.
     */
    fun endCall(cue: CallCue? = null) {
        if (cue != null) {
            if (endingWithCue) return
            endingWithCue = true
            clearPendingBluetoothRoute()
            val callbackGeneration = routingGeneration
            onAudioThread {
                if (callbackGeneration != routingGeneration) return@onAudioThread
                if (isInterrupted || !soundsEnabled()) {
                    endCall()
                    return@onAudioThread
                }
                val player = cuePlayer ?: CallCuePlayer(context.applicationContext).also { cuePlayer = it }
                // The completion ends the call only if no start or end has happened since the cue
                // began.
                player.finishCall(cue) {
                    if (callbackGeneration == routingGeneration) endCall()
                }
            }
            return
        }
        // Bumped and the player released even when no call is running, so a pending cue completion
        // from a previous end is invalidated.
        routingGeneration += 1
        endingWithCue = false
        cuePlayer?.release()
        cuePlayer = null
        if (!isStarted) return
        isStarted = false
        mainHandler?.removeCallbacks(refreshRoutesTask)
        clearPendingBluetoothRoute()
        // Listeners are removed before the device is cleared and the saved state written back.
        // isStarted is already false, so any callback still delivered returns early.
        unregisterAudioDeviceCallback()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationListener?.let(audioManager::removeOnCommunicationDeviceChangedListener)
            communicationListener = null
        }
        unregisterNoisyReceiver()
        clearCommunicationDevice()
        abandonAudioFocus()
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = previousSpeakerState
        audioManager.isMicrophoneMute = previousMicMute
        audioManager.mode = previousMode
        // Overrides and rejections are reset, so the next call starts with automatic selection.
        selectedRouteTypeOverride = null
        selectedDeviceIdOverride = null
        rejectedRoutes.clear()
        legacyScoConnected = false
        activeCallType = null
        userMuted = false
        hasAudioFocus = false
        isStarted = false
        isInterrupted = false
        _interruptionState.value = false
        _availableRoutes.value = emptyList()
        _selectedRouteId.value = null
    }

    /**
     * Stored even with no call running; startCall applies it through applyCurrentMuteState, and
     * endCall resets it to false.
     */
    fun setMuted(muted: Boolean) {
        userMuted = muted
        if (!isStarted) return
        applyCurrentMuteState()
    }

    /**
     * Only ids in the current list are accepted. A previous rejection is cleared to allow a manual
     * retry. On success the id and type become overrides, so later refreshes keep this route, or a
     * route of the same type if the id disappears. On failure the id is rejected and false is
     * returned.
     */
    fun selectRoute(routeId: String): Boolean {
        if (!isStarted || endingWithCue) return false
        val route = _availableRoutes.value.firstOrNull { it.id == routeId } ?: return false
        rejectedRoutes.remove(routeId)
        clearPendingBluetoothRoute()
        if (!applyRoute(routeId)) {
            rejectedRoutes.add(routeId)
            return false
        }
        selectedDeviceIdOverride = route.id
        selectedRouteTypeOverride = route.type
        return true
    }

    /**
     * False when nothing is selected or the selected id is not in the current list.
     */
    fun isSpeakerOn(): Boolean {
        val selectedRoute = _availableRoutes.value.firstOrNull { it.id == _selectedRouteId.value }
        return selectedRoute?.type == CallAudioRouteType.Speaker
    }

    private var selectedDeviceIdOverride: String? = null
    private var selectedRouteTypeOverride: CallAudioRouteType? = null

    /**
     * Example: routes are Wired w, Earpiece e and Speaker s, in a voice call with no override. w
     * is tried first; if applyRoute(w) fails, w is rejected and e is tried next.
     */
    private fun refreshRoutes() {
        if (!isStarted || endingWithCue || refreshingRoutes) return
        refreshingRoutes = true
        try {
        val routes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any exception from the communication-device API falls back to the legacy scan.
            runCatching { buildCommunicationRoutes() }.getOrElse { buildLegacyRoutes() }
        } else {
            buildLegacyRoutes()
        }
        _availableRoutes.value = routes
        // Rejections are kept only for ids still listed, so a route that disappears and comes back
        // is tried again.
        rejectedRoutes.retainAll(routes.map { it.id }.toSet())
        var candidates = routes.filterNot { it.id in rejectedRoutes }
        while (candidates.isNotEmpty()) {
            val preferred = preferredCallAudioRoute(
                candidates,
                activeCallType,
                selectedDeviceIdOverride,
                selectedRouteTypeOverride
            )
            // Null means no candidate has a type in the preference order, and the loop stops
            // without applying anything.
            if (preferred == null || applyRoute(preferred)) break
            rejectedRoutes.add(preferred)
            candidates = candidates.filterNot { it.id == preferred }
        }
        // When every candidate has been rejected, the selected id falls back to the system's
        // current device on S and later, or to null otherwise.
        if (candidates.isEmpty()) {
            _selectedRouteId.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { audioManager.communicationDevice?.toCallRoute()?.id }.getOrNull()
            } else {
                null
            }
        }
        applyCurrentMuteState()
        } finally {
            refreshingRoutes = false
        }
    }

    /**
     * The mic is muted while the user has muted or focus is lost, and it is written only when the
     * value differs.
     */
    private fun applyCurrentMuteState() {
        val shouldMute = userMuted || isInterrupted
        if (audioManager.isMicrophoneMute != shouldMute) {
            audioManager.isMicrophoneMute = shouldMute
        }
    }

    /**
     * Does nothing when the value is unchanged, so the flow and listener see only real
     * transitions.
     */
    private fun updateInterruptionState(interrupted: Boolean) {
        if (isInterrupted == interrupted) return
        isInterrupted = interrupted
        _interruptionState.value = interrupted
        listener?.onInterruptionStateChanged(interrupted)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun buildCommunicationRoutes(): List<CallAudioRoute> {
        // The first device reported for a route id wins.
        val routes = LinkedHashMap<String, CallAudioRoute>()
        for (device in audioManager.availableCommunicationDevicesCompat()) {
            val route = device.toCallRoute() ?: continue
            routes.putIfAbsent(route.id, route)
        }
        return routes.values.toList()
    }

    /**
     * The earpiece is listed only on telephony devices without wired output, and the speaker is
     * always listed. Wired is listed when a wired or USB output exists, and Bluetooth when an SCO
     * output exists.
     */
    private fun buildLegacyRoutes(): List<CallAudioRoute> {
        val routes = mutableListOf<CallAudioRoute>()
        val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val hasWiredOutput = outputDevices.any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == 11 /* USB_DEVICE */ ||
                it.type == 12 /* USB_ACCESSORY */
        }
        if (hasEarpiece() && !hasWiredOutput) {
            routes += CallAudioRoute(
                LEGACY_EARPIECE_ID,
                context.getString(R.string.call_audio_route_earpiece),
                CallAudioRouteType.Earpiece
            )
        }
        routes += CallAudioRoute(
            LEGACY_SPEAKER_ID,
            context.getString(R.string.call_audio_route_speaker),
            CallAudioRouteType.Speaker
        )
        if (hasWiredOutput) {
            routes += CallAudioRoute(
                LEGACY_WIRED_ID,
                context.getString(R.string.call_audio_route_wired),
                CallAudioRouteType.Wired
            )
        }
        if (outputDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
            routes += CallAudioRoute(
                LEGACY_BLUETOOTH_ID,
                context.getString(R.string.call_audio_route_bluetooth),
                CallAudioRouteType.Bluetooth
            )
        }
        return routes
    }

    /**
     * On S and later, the selected id is read back from the system and may differ from the
     * requested id while Bluetooth is pending. Before S, Bluetooth is not reported as selected
     * until SCO connects.
     */
    private fun applyRoute(routeId: String): Boolean {
        val applied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyCommunicationRoute(routeId)
        } else {
            applyLegacyRoute(routeId)
        }
        if (applied) {
            _selectedRouteId.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { audioManager.communicationDevice?.toCallRoute()?.id }.getOrNull()
            } else if (routeId == LEGACY_BLUETOOTH_ID && !legacyScoConnected) {
                null
            } else routeId
        }
        return applied
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun applyCommunicationRoute(routeId: String): Boolean {
        val device = audioManager.availableCommunicationDevicesCompat()
            .firstOrNull { it.toCallRoute()?.id == routeId } ?: return false
        return runCatching {
            if (isCurrentCommunicationDevice(device)) {
                if (routeId == pendingBluetoothRouteId) clearPendingBluetoothRoute()
                return@runCatching true
            }
            if (routeId == pendingBluetoothRouteId) return@runCatching true
            clearPendingBluetoothRoute()
            if (device.toCallRoute()?.type == CallAudioRouteType.Bluetooth) {
                pendingBluetoothRouteId = routeId
                mainHandler?.postDelayed(bluetoothRouteTimeout, 2500L)
            }
            audioManager.setCommunicationDevice(device).also { requested ->
                if (!requested || isCurrentCommunicationDevice(device)) clearPendingBluetoothRoute()
            }
        }.getOrDefault(false)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun isCurrentCommunicationDevice(device: AudioDeviceInfo): Boolean {
        val current = audioManager.communicationDevice ?: return false
        // Both id and type must match for the device to count as current.
        return current.id == device.id && current.type == device.type
    }

    @Suppress("DEPRECATION")
    private fun applyLegacyRoute(routeId: String): Boolean {
        return when (routeId) {
            LEGACY_BLUETOOTH_ID -> {
                audioManager.isSpeakerphoneOn = false
                enableBluetoothSco()
            }
            LEGACY_EARPIECE_ID -> {
                disableBluetoothSco()
                audioManager.isSpeakerphoneOn = false
                hasEarpiece()
            }
            LEGACY_WIRED_ID -> {
                disableBluetoothSco()
                audioManager.isSpeakerphoneOn = false
                true
            }
            LEGACY_SPEAKER_ID -> {
                disableBluetoothSco()
                audioManager.isSpeakerphoneOn = true
                true
            }
            else -> false
        }
    }

    private fun requestAudioFocus() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Exclusive transient gain without delayed grant: the request is either granted now or the
        // call starts interrupted.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler!!)
            .build()
        focusRequest = request
        val result = audioManager.requestAudioFocus(request)
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        updateInterruptionState(!hasAudioFocus)
    }

    private fun abandonAudioFocus() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        hasAudioFocus = false
    }

    private fun registerAudioDeviceCallback() {
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
    }

    private fun registerNoisyReceiver() {
        // Guards against registering the same receiver twice.
        if (noisyReceiverRegistered) return
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY).apply {
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        }
        // Android 13 and later need an explicit export flag, and this receiver is marked not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                becomingNoisyReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(becomingNoisyReceiver, filter)
        }
        noisyReceiverRegistered = true
    }

    private fun unregisterAudioDeviceCallback() {
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
    }

    private fun unregisterNoisyReceiver() {
        if (!noisyReceiverRegistered) return
        // A failure to unregister is swallowed and the flag is reset anyway.
        runCatching { context.unregisterReceiver(becomingNoisyReceiver) }
        noisyReceiverRegistered = false
    }

    private fun clearCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                audioManager.clearCommunicationDevice()
            }
        } else {
            disableBluetoothSco()
        }
    }

    @Suppress("DEPRECATION")
    private fun enableBluetoothSco(): Boolean {
        return runCatching {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        }.isSuccess
    }

    @Suppress("DEPRECATION")
    private fun disableBluetoothSco() {
        runCatching {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        }
    }

    private fun hasEarpiece(): Boolean {
        // Earpiece presence is inferred from the telephony feature alone.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun AudioManager.availableCommunicationDevicesCompat(): List<AudioDeviceInfo> {
        return try {
            availableCommunicationDevices
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun AudioDeviceInfo.toCallRoute(): CallAudioRoute? {
        val resolved = when (type) {
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> {
                CallAudioRouteType.Wired to context.getString(R.string.call_audio_route_wired)
            }
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> {
                CallAudioRouteType.Wired to context.getString(R.string.call_audio_route_wired)
            }
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> {
                CallAudioRouteType.Bluetooth to context.getString(R.string.call_audio_route_bluetooth)
            }
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> {
                CallAudioRouteType.Earpiece to context.getString(R.string.call_audio_route_earpiece)
            }
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
                CallAudioRouteType.Speaker to context.getString(R.string.call_audio_route_speaker)
            }
            else -> return null
        }
        val deviceName = productName?.toString()
        val label = if (resolved.first == CallAudioRouteType.Speaker || resolved.first == CallAudioRouteType.Earpiece) {
            resolved.second
        } else {
            deviceName?.takeIf(String::isNotBlank) ?: resolved.second
        }
        return CallAudioRoute(
            "route-$type-$id",
            label,
            resolved.first
        )
    }

    private companion object {
        const val LEGACY_EARPIECE_ID = "legacy-earpiece"
        const val LEGACY_SPEAKER_ID = "legacy-speaker"
        const val LEGACY_WIRED_ID = "legacy-wired"
        const val LEGACY_BLUETOOTH_ID = "legacy-bluetooth"
    }
}

/**
 * Picks an exact id match first, then the first route of the chosen type, then the first route in
 * the type order. Example: a video call with Earpiece and Speaker picks Speaker, and a voice call
 * picks Earpiece. Returns null when no route matches.
 */
fun preferredCallAudioRoute(
    routes: List<CallAudioRoute>,
    callType: CallType?,
    chosenId: String?,
    chosenType: CallAudioRouteType?
): String? {
    routes.firstOrNull { it.id == chosenId }?.let { return it.id }
    routes.firstOrNull { it.type == chosenType }?.let { return it.id }
    // Wired and Bluetooth come first; video calls then prefer the speaker, other calls the earpiece.
    val order = listOf(CallAudioRouteType.Wired, CallAudioRouteType.Bluetooth) +
        if (callType == CallType.Video) {
            listOf(CallAudioRouteType.Speaker, CallAudioRouteType.Earpiece)
        } else {
            listOf(CallAudioRouteType.Earpiece, CallAudioRouteType.Speaker)
        }
    return order.firstNotNullOfOrNull { type -> routes.firstOrNull { it.type == type }?.id }
}
