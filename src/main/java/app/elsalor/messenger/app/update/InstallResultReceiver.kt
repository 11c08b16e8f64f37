/*
 * Handles the result broadcast of a PackageInstaller session commit, accepted only under
 * ACTION_INSTALL_RESULT. The status extra picks one of three paths: launch the system confirmation
 * intent, toast success, or toast the failure with the installer's message. Each path logs under
 * the AppUpdate tag.
 */
package app.elsalor.messenger.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

import app.elsalor.messenger.app.R

private const val TAG = "AppUpdate"

/**
 * Receives the package installer session result. If the commit returns
 * STATUS_PENDING_USER_ACTION we start the system confirmation intent
 * carried in EXTRA_INTENT so the user can accept the update.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so the sender's intent must carry exactly
        // ACTION_INSTALL_RESULT.
        if (intent.action != ACTION_INSTALL_RESULT) return

        // A missing status defaults to STATUS_FAILURE, so an incomplete broadcast ends in the
        // failure toast rather than being skipped.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                    Log.d(TAG, "Started system install confirmation")
                } else {
                    Log.d(TAG, "STATUS_PENDING_USER_ACTION but EXTRA_INTENT was null")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.d(TAG, "Install success")
                showToast(
                    context,
                    context.getString(R.string.update_install_started),
                )
            }
            else -> {
                Log.d(TAG, "Install failed status=$status message=$message")
                // With no installer message, the toast falls back to the raw code; for example,
                // status 4 yields "status=4".
                showToast(
                    context,
                    context.getString(
                        R.string.update_install_failed,
                        message ?: "status=$status",
                    ),
                )
            }
        }
    }

    private fun showToast(context: Context, text: String) {
        // The application context keeps the toast independent of the short-lived receiver context.
        Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val ACTION_INSTALL_RESULT = "app.elsalor.messenger.UPDATE_INSTALL_RESULT"
    }
}
