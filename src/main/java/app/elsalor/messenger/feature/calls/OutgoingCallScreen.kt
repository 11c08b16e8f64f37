/*
 * Draws the full-screen view shown while an outgoing call is being placed: a gradient background,
 * a large letter avatar, the remote name, a status line and one cancel button. It keeps no state
 * of its own. The caller supplies the CallInfo, switches isConnecting to change the status line,
 * and receives taps through onCancel. The avatar color is computed once per composition and shared
 * by the avatar circle and the background tint, so the two match.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elsalor.messenger.core.common.model.CallInfo

/**
 * The caller's modifier goes on the outer background before the system-bar padding, so callers can
 * size or place the whole screen without touching the inner layout.
 */
@Composable
internal fun OutgoingCallScreen(
    info: CallInfo,
    isConnecting: Boolean,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isNight = isCallNightMode
    val gradient = outgoingCallGradient(isNight)
    // avatarColor is derived from remoteName and used twice below, as the circle fill and as the
    // background tint.
    val avatarColor = callAvatarColor(info.remoteName)

    CallBackground(
        gradientBrush = gradient,
        avatarTintColor = avatarColor,
        modifier = modifier
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // ─── Center: big avatar + name + status ─────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Big avatar
            Box(
                modifier = Modifier
                    .size(186.dp)
                    .breatheAnimation()
                    .clip(CircleShape)
                    .background(avatarColor),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the name, uppercased, so "maria" gives "M". An
                // empty name has no first character, so "?" is shown instead.
                Text(
                    text = info.remoteName.firstOrNull()?.uppercase() ?: "?",
                    color = CallText,
                    fontSize = 70.68.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Name
            Text(
                text = info.remoteName,
                color = CallText,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.3).sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Status
            val statusText = if (isConnecting) {
                // isConnecting true selects the connecting label and false selects the calling
                // label. The choice is made again on each recomposition when the caller flips the
                // flag.
                stringResource(R.string.call_status_connecting)
            } else {
                stringResource(R.string.call_status_calling)
            }
            Text(
                text = statusText,
                color = CallTextSub,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }

        // ─── Bottom: single cancel button ───────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(bottom = 56.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The button passes onCancel straight through with no extra logic, so any cleanup of
            // the call is the caller's job. Its place comes from the enclosing Box, aligned to the
            // bottom center with 56 dp of bottom padding.
            CallActionButton(
                icon = Icons.Default.CallEnd,
                contentDescription = stringResource(R.string.call_action_cancel),
                onClick = onCancel,
                containerColor = CallErrorText,
                contentColor = CallText,
                size = 72.dp,
                iconSize = 30.dp,
                label = stringResource(R.string.call_label_cancel),
            )
        }
    }
}
