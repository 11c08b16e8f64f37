/*
 * Renders the incoming-call screen for one CallInfo and routes every accept through a microphone
 * permission check. The accept button and the auto-answer effect both call tryAccept. tryAccept
 * calls onAccept at once if RECORD_AUDIO is already granted; otherwise it launches the system
 * permission request. The launcher's result callback then either accepts the call or sets
 * micDenied, the only state held here, which shows a warning line under the call type. Reject
 * calls onReject directly with no permission check.
 */
package app.elsalor.messenger.feature.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallType

@Composable
fun IncomingCallScreen(
    info: CallInfo,
    autoAnswer: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Survives recomposition and is not keyed on the call, so it changes only through the launcher
    // callback. A refused request sets it true, and a later grant clears it.
    var micDenied by remember { mutableStateOf(false) }

    // The launcher is registered during composition so the effect and the accept button below can
    // both launch it. Its callback runs later, when the system permission dialog returns, not
    // inside tryAccept.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) { micDenied = false; onAccept() } else micDenied = true
    }

    // Keyed on autoAnswer and callId, so a new call or a switch of autoAnswer to true runs the
    // check again. With autoAnswer false the effect does nothing and the user must tap accept.
    LaunchedEffect(autoAnswer, info.callId) {
        if (autoAnswer) tryAccept(context, onAccept, launcher)
    }

    // Computed once and passed both to the background and to the avatar circle, so the two share
    // the same colour for a given name.
    val avatarBg = callAvatarColor(info.remoteName)
    val gradient = incomingCallGradient(isCallNightMode)

    CallBackground(
        gradient,
        avatarBg,
        modifier = modifier.statusBarsPadding().navigationBarsPadding(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp)
                .padding(top = 48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(186.dp)
                    .breatheAnimation()
                    .clip(CircleShape)
                    .background(avatarBg),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character uppercased, so "maria" gives "M". An empty name has no
                // first character and falls back to "?".
                Text(
                    info.remoteName.firstOrNull()?.toString()?.uppercase() ?: "?",
                    color = CallText,
                    fontSize = 70.68.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(
                info.remoteName,
                color = CallText,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.4).sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // Only CallType.Video gets the video label; any other call type shows the audio label.
            Text(
                if (info.callType == CallType.Video) {
                    stringResource(R.string.call_incoming_video)
                } else {
                    stringResource(R.string.call_incoming_audio)
                },
                color = CallTextSub,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // The spacer sits inside the condition, so no gap is left when there is no warning.
            if (micDenied) {
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.call_microphone_permission_required),
                    color = CallErrorText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Aligned to the bottom of the CallBackground content and drawn over the full-size column
        // above. SpaceBetween pushes decline to the left edge and accept to the right.
        Row(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 52.dp, end = 52.dp, bottom = 60.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Declining needs no permission, so onReject is passed straight through.
            CallActionButton(
                onClick = onReject,
                icon = Icons.Filled.CallEnd,
                contentDescription = stringResource(R.string.call_action_reject),
                containerColor = CallErrorText,
                contentColor = CallText,
                size = 72.dp,
                iconSize = 30.dp,
                label = stringResource(R.string.call_label_decline),
                filled = true,
            )
            // Tapping accept while permission is missing only opens the request. The call is
            // accepted later from the launcher callback if access is granted.
            CallActionButton(
                onClick = { tryAccept(context, onAccept, launcher) },
                icon = if (info.callType == CallType.Video) Icons.Filled.Videocam else Icons.Filled.Call,
                contentDescription = stringResource(R.string.call_action_accept),
                containerColor = CallAcceptGreen,
                contentColor = CallText,
                size = 72.dp,
                iconSize = 30.dp,
                label = stringResource(R.string.call_label_accept),
                filled = true,
            )
        }
    }
}

// Accepts right away when the microphone is allowed, otherwise asks for it first.
private fun tryAccept(
    context: Context,
    onAccept: () -> Unit,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // If the permission is not granted, each call relaunches the request, so repeated taps after a
    // refusal ask again.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        onAccept()
    } else {
        // Returns without accepting. The launcher's result callback then either calls onAccept or
        // sets micDenied.
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
