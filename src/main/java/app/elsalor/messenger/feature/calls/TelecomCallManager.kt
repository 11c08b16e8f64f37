package app.elsalor.messenger.feature.calls

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

private const val TAG = "TelecomCallManager"
/**
 * Must equal the id in TelecomCallManagerKt.kt. The handles built here have to match the
 * registered account, or Telecom will not recognise them.
 */
private const val PHONE_ACCOUNT_ID = "elsalor_messenger_calls"

/**
 * Integrates the call lifecycle with Android's [android.telecom.TelecomManager].
 *
 * Responsibilities:
 * - Register a self-managed PhoneAccount.
 * - Notify TelecomManager when an outgoing call is placed, becomes active, or
 *   ends.
 * - Handle hang-up requests coming from the system.
 */
class TelecomCallManager(
    private val appContext: Context,
    private val onHangUpFromSystem: () -> Unit,
) {
    private val telecom = appContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    /**
     * Same component and id as the account registered by registerCallPhoneAccount, so placeCall
     * targets that self-managed account.
     */
    private val phoneAccountHandle = PhoneAccountHandle(
        ComponentName(appContext, ElsalorConnectionService::class.java),
        PHONE_ACCOUNT_ID,
    )

    /**
     * Runs on construction, so system hang-ups reach onHangUpFromSystem before any call is placed
     * through this instance.
     */
    init {
        // Wire the service callback so system-initiated disconnects route
        // through to the active session.
        ElsalorConnectionService.onSystemHangUp = { onSystemHangUpRequested() }
    }

    /**
     * Registers the self-managed phone account so Android knows the app
     * supports VoIP calls.
     */
    fun registerPhoneAccount() {
        registerCallPhoneAccount(appContext)
    }

    /**
     * Notify TelecomManager that an outgoing call is being dialled.
     *
     * Failures are logged and otherwise ignored.
     */
    fun onOutgoingCallStarted(
        callId: String,
        callType: VideoProfile,
    ) {
        try {
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle)
                // Carries the audio-only or video state from the VideoProfile into the placed
                // call.
                putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, callType.videoState)
            }
            // The call id goes in as the scheme-specific part of a sip URI. Uri.fromParts encodes
            // any reserved characters in it.
            val address = Uri.fromParts("sip", callId, null)
            telecom.placeCall(address, extras)
            Log.d(TAG, "TelecomManager: outgoing call placed for $callId")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to notify TelecomManager of outgoing call", e)
        }
    }

    /**
     * Notify TelecomManager that the call is now active by marking the
     * current connection active.
     */
    fun onCallBecameActive(callId: String) {
        // Does nothing when there is no current connection. The call id is only used in the log.
        ElsalorConnectionService.currentConnection?.setActive()
        Log.d(TAG, "TelecomManager: call $callId marked active")
    }

    /**
     * Notify TelecomManager that the call has ended. Disconnects and destroys
     * the current connection and clears it.
     */
    fun onCallEnded(disconnectCause: Int = DisconnectCause.LOCAL) {
        try {
            // Disconnect before destroy, so Telecom receives the cause before the connection goes
            // away.
            ElsalorConnectionService.currentConnection?.setDisconnected(
                DisconnectCause(disconnectCause),
            )
            ElsalorConnectionService.currentConnection?.destroy()
            // Cleared so later onCallEnded or onCallBecameActive calls do nothing instead of
            // touching a destroyed connection.
            ElsalorConnectionService.currentConnection = null
            Log.d(TAG, "TelecomManager: call disconnected (cause=$disconnectCause)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to notify TelecomManager of call end", e)
        }
    }

    /**
     * Handle a hang-up request from the system. The callback is wired in
     * [init] via [ElsalorConnectionService.setOnSystemHangUp].
     */
    internal fun onSystemHangUpRequested() {
        Log.d(TAG, "System requested hang-up")
        onHangUpFromSystem()
    }

    companion object {
        /**
         * Add an incoming call to TelecomManager.
         */
        fun addIncomingCall(
            appContext: Context,
            callId: String,
        ) {
            // Needs no manager instance. The call id only appears in the log, and any failure is
            // logged and swallowed.
            try {
                val telecom =
                    appContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                val handle = PhoneAccountHandle(
                    ComponentName(appContext, ElsalorConnectionService::class.java),
                    PHONE_ACCOUNT_ID,
                )
                val extras = Bundle().apply {
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                }
                telecom.addNewIncomingCall(handle, extras)
                Log.d(TAG, "TelecomManager: incoming call added for $callId")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to add incoming call to TelecomManager", e)
            }
        }
    }
}
