/*
 * Two visual helpers for the ringing and dialing screens: a round button with a caption, and a
 * Modifier that slowly pulses an element's size. The button clips to a circle before painting and
 * before handling clicks, so the fill, outline and press feedback all stay round. The pulse runs
 * on an infinite transition remembered by whichever composable applies the modifier.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Round call button with a caption below, as on the ringing and dialing screens. An unfilled
 * button draws only an outline in [containerColor].
 */
@Composable
internal fun CallActionButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
    containerColor: Color,
    contentColor: Color,
    size: Dp,
    iconSize: Dp,
    label: String,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
) {
    // Keeps the caption 8dp below the circle and centred under it.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // clip comes before background, border and clickable, so the fill and press feedback stay
        // inside the circle. The border also gets CircleShape, so an unfilled button shows a 1dp
        // ring with a see-through middle.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .then(
                    if (filled) {
                        Modifier.background(containerColor)
                    } else {
                        Modifier.border(1.dp, containerColor, CircleShape)
                    },
                )
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // iconSize does not depend on size. For example, a 72dp circle with a 32dp icon leaves
            // 20dp of margin on each side.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = contentColor,
                modifier = Modifier.size(iconSize),
            )
        }
        // The caption colour is always CallTextSub, whatever contentColor or filled are set to.
        Text(label, color = CallTextSub, fontSize = 13.sp)
    }
}

/** Slow pulse of the caller's avatar while a call rings or dials. */
@Composable
internal fun Modifier.breatheAnimation(): Modifier {
    // Remembered where the modifier is applied, so each element using it runs its own transition.
    val transition = rememberInfiniteTransition(label = "breathe")
    // Eases from 1.0 to 1.04 over 1600 ms, then back, so one full breath takes 3200 ms. A 100dp
    // avatar peaks at about 104dp.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(1_600), RepeatMode.Reverse),
        label = "breatheScale",
    )
    // scale is read inside the layer block, so each frame only updates the layer. Layer scaling
    // does not change layout, so neighbouring elements never move.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
