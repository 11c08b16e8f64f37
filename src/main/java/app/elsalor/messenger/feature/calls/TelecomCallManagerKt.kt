/*
 * Registers the app's self-managed calling PhoneAccount with the Android telecom service, under
 * the component and account id that TelecomCallManager uses for its handles, and returns false
 * instead of throwing on failure.
 */
package app.elsalor.messenger.feature.calls

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/** Helpers for Telecom PhoneAccount registration. */

private const val TAG = "TelecomCallManager"

/**
 * Register the self-managed VoIP phone account. Returns false if the
 * registration failed.
 */
fun registerCallPhoneAccount(context: Context): Boolean {
    return try {
        // The !! throws if the service is missing; that error, like any from building or
        // registering, is caught below and yields false.
        val tm = context.getSystemService(TelecomManager::class.java)!!
        val account = PhoneAccount.builder(
            PhoneAccountHandle(
                ComponentName(context, ElsalorConnectionService::class.java),
                PHONE_ACCOUNT_ID,
            ),
            "Elsalor Messenger",
        )
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()
        tm.registerPhoneAccount(account)
        true
    } catch (e: Exception) {
        Log.w(TAG, "Failed to register self-managed PhoneAccount", e)
        false
    }
}

/**
 * This must equal the private constant of the same name in TelecomCallManager, or the handles will
 * not match.
 */
private const val PHONE_ACCOUNT_ID = "elsalor_messenger_calls"
