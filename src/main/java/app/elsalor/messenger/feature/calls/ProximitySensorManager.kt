package app.elsalor.messenger.feature.calls

import android.content.Context
import android.os.PowerManager
import android.util.Log

private const val TAG = "ProximitySensorManager"

/**
 * Wake-lock tag shown by system diagnostics; keep it stable for tracing.
 */
private const val WAKE_LOCK_TAG = "elsalor:call-proximity"

/**
 * Uses PROXIMITY_SCREEN_OFF_WAKE_LOCK to turn the screen off when the phone
 * is held against the user's ear during a call (like a regular phone call).
 * The system automatically turns the screen back on when the phone moves away.
 */
class ProximitySensorManager(context: Context) {

    @Volatile
    private var wakeLock: PowerManager.WakeLock? = null

    private val powerManager = context.applicationContext
        .getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Checked once at construction; when false, acquire() only logs and returns.
     */
    private val isSupported: Boolean =
        powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)

    @Synchronized
    fun acquire() {
        if (!isSupported) {
            Log.d(TAG, "PROXIMITY_SCREEN_OFF_WAKE_LOCK not supported on this device")
            return
        }
        val current = wakeLock
        // Repeated acquire() calls while the lock is held do nothing, so at most one lock is
        // active.
        if (current != null && current.isHeld) return

        wakeLock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            WAKE_LOCK_TAG,
        ).apply {
            // Not reference counted, so a single release() frees it however many times acquire()
            // ran on it.
            setReferenceCounted(false)
            // Held until release() is called.
            acquire()
        }
        Log.d(TAG, "Proximity wake-lock acquired")
    }

    @Synchronized
    fun release() {
        val current = wakeLock ?: return
        // Cleared before the isHeld check so a lock that has stopped being held is still dropped
        // and the next acquire() creates a new one.
        wakeLock = null
        if (current.isHeld) {
            current.release()
            Log.d(TAG, "Proximity wake-lock released")
        }
    }
}
