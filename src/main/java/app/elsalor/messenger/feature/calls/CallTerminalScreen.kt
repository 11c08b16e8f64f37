/*
 * Renders the screen shown once a call has reached a final state. It draws a centered title and
 * message over the ended-call gradient, with a large initial avatar for the remote party and a
 * back pill at the bottom. The avatar, and the spacer after it, appear only when a remote name is
 * passed. The pill appears only when an onBack callback is passed, and tapping it calls that
 * callback directly. On first composition a flag flips from false to true, which makes the avatar
 * scale up from 0.8 and fade in over 400 ms.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

@Composable
fun CallTerminalScreen(
    title: String,
    message: String,
    remoteName: String? = null,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val nightMode = isCallNightMode
    // Null when no name is passed; that both hides the avatar and makes the background tint fall
    // back to CallSurfaceHi.
    val avatarColor = remoteName?.let { callAvatarColor(it) }

    // Starts false so the first frame uses the start values (scale 0.8, alpha 0); remember keeps
    // the flipped value across recompositions so the entry animation does not replay.
    var appeared by remember { mutableStateOf(false) }
    // A Unit key means this runs once each time the screen enters composition; setting the flag
    // then starts both animations toward their end values.
    LaunchedEffect(Unit) { appeared = true }

    // For example, scale moves from 0.8 to 1 and alpha from 0 to 1, both over 400 ms with the
    // default tween easing.
    val avatarScale by animateFloatAsState(
        if (appeared) 1f else 0.8f,
        tween(400),
        label = "terminalAvatarScale",
    )
    val avatarAlpha by animateFloatAsState(
        if (appeared) 1f else 0f,
        tween(400),
        label = "terminalAvatarAlpha",
    )

    CallBackground(
        gradientBrush = endedCallGradient(nightMode),
        avatarTintColor = avatarColor ?: CallSurfaceHi,
        showBlobs = true,
        modifier = modifier
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Checking avatarColor as well as remoteName smart-casts both to non-null, so
            // background(avatarColor) and remoteName.firstOrNull() compile without extra null
            // handling.
            if (remoteName != null && avatarColor != null) {
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .graphicsLayer {
                            // The animated values are read inside the graphicsLayer lambda, so
                            // each animation frame updates only the layer rather than recomposing
                            // the Box.
                            scaleX = avatarScale
                            scaleY = avatarScale
                            alpha = avatarAlpha
                        }
                        .alpha(0.65f)
                        .clip(CircleShape)
                        .background(avatarColor),
                    contentAlignment = Alignment.Center,
                ) {
                    // The first character is uppercased, e.g. "abc" gives "A"; an empty name
                    // yields "?".
                    val initial = remoteName.firstOrNull()?.toString()?.uppercase() ?: "?"
                    Text(
                        text = initial,
                        color = CallText,
                        fontSize = 57.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
            }

            Text(
                text = title,
                color = CallText,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = message,
                color = CallTextSub,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        if (onBack != null) {
            // Aligned to the bottom center of the CallBackground content area, so the pill sits
            // over the centered column instead of being laid out after it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 24.dp, vertical = 56.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(CallBtnBg)
                        .border(1.dp, CallBtnBorder, RoundedCornerShape(24.dp))
                        .clickable(onClick = onBack)
                        .padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = CallText,
                    )
                    Text(
                        text = stringResource(R.string.call_label_back_to_chats),
                        color = CallText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
