/*
 * Checks whether full-screen call notifications are allowed and, when they are not, prompts the
 * user once to open the matching system settings page. The prompt's visibility is recomputed on
 * resume, and any way of closing the dialog stores a seen flag in shared preferences so it is not
 * shown again.
 */
package app.elsalor.messenger.feature.settings

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Below API 34 this short-circuits to true, so canUseFullScreenIntent is only reached on 34 and
 * later.
 */
fun canShowFullScreenCalls(context: Context) =
    Build.VERSION.SDK_INT < 34 ||
            context.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()

fun openCallScreenSettings(context: Context) {
    // API 34 and later opens the per-app full-screen-intent page, while older versions open the
    // app's notification settings.
    val intent = if (Build.VERSION.SDK_INT >= 34) {
        Intent(
            "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
            Uri.parse("package:${context.packageName}")
        )
    } else {
        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // If no activity handles the chosen intent, this falls back to the app details page, and
        // this second launch is not wrapped in a try.
        context.startActivity(
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
fun CallScreenPermissionPrompt(enabled: Boolean) {
    val context = LocalContext.current
    val preferences: SharedPreferences =
        remember(context) { context.getSharedPreferences("elsalor_call_permissions", 0) }
    var show by remember { mutableStateOf(false) }
    // Runs on each resume and whenever enabled changes, so coming back from settings with the
    // permission granted hides the dialog.
    LifecycleResumeEffect(enabled) {
        show = enabled &&
                !preferences.getBoolean("full_screen_prompt_seen", false) &&
                !canShowFullScreenCalls(context)
        // Nothing needs undoing on pause, but the block must end with this call.
        onPauseOrDispose {}
    }
    if (show) AlertDialog(
        onDismissRequest = {
            preferences.edit().putBoolean("full_screen_prompt_seen", true).apply()
            show = false
        },
        title = { Text(stringResource(R.string.call_screen_permission)) },
        text = { Text(stringResource(R.string.call_screen_permission_description)) },
        confirmButton = {
            TextButton(
                onClick = {
                    preferences.edit().putBoolean("full_screen_prompt_seen", true).apply()
                    show = false
                    openCallScreenSettings(context)
                }
            ) { Text(stringResource(R.string.open_settings)) }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    preferences.edit().putBoolean("full_screen_prompt_seen", true).apply()
                    show = false
                }
            ) { Text(stringResource(R.string.not_now)) }
        }
    )
}
