/*
 * Fills the whole area with the given gradient brush and puts the caller's content on top,
 * optionally with three soft translucent circles drifting between them. CallBackground reads the
 * accent color and adds AnimatedBlobs beneath the content when showBlobs is true. AnimatedBlobs
 * runs one infinite transition of five values moving between 0 and 1 and maps them to circle
 * centers as fractions of the canvas width and height.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Dynamic call gradient. When requested, slowly moving blobs tinted with the avatar and accent
 * colors are drawn over it.
 */
@Composable
fun CallBackground(
    gradientBrush: Brush,
    avatarTintColor: Color,
    showBlobs: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val accentColor = callAccentColor
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush),
        contentAlignment = Alignment.TopStart,
    ) {
        // Blobs are emitted before content, so the content draws over them; with showBlobs false
        // only the gradient shows.
        if (showBlobs) AnimatedBlobs(avatarTintColor, accentColor)
        content()
    }
}

@Composable
private fun AnimatedBlobs(avatarTintColor: Color, accentColor: Color) {
    // Each value runs linearly from 0 to 1 and back, so for blob1Y one round trip takes 18 s.
    val transition = rememberInfiniteTransition(label = "callBlobs")
    val blob1Y by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9_000, easing = LinearEasing), RepeatMode.Reverse), label = "blob1Y",
    )
    val blob2X by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Reverse), label = "blob2X",
    )
    // The start delay keeps blob2Y out of step with blob2X, so the blob does not trace a fixed
    // straight line.
    val blob2Y by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12_000, 3_000, easing = LinearEasing), RepeatMode.Reverse), label = "blob2Y",
    )
    val blob3X by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(15_000, easing = LinearEasing), RepeatMode.Reverse), label = "blob3X",
    )
    val blob3Y by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(15_000, 5_000, easing = LinearEasing), RepeatMode.Reverse), label = "blob3Y",
    )

    val density = LocalDensity.current
    // Radii are fixed in dp and converted once with the screen density, so blob size does not
    // follow the canvas size, while centers do.
    val radius1 = with(density) { 220.dp.toPx() }
    val radius2 = with(density) { 180.dp.toPx() }
    val radius3 = with(density) { 145.dp.toPx() }

    // The animated values are read inside the draw block, so the canvas redraws each frame. Each
    // radial brush shares its circle's center and radius, so the color fades to transparent at the
    // circle edge.
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val color1 = avatarTintColor.copy(alpha = 0.25f)
        val color2 = accentColor.copy(alpha = 0.18f)
        // Centers can lie off-screen: blob1 moves from y -0.08h to 0.07h, blob2 from (1.12w,
        // 0.94h) to (0.92w, 0.81h), blob3 from (-0.08w, 0.78h) to (0.08w, 0.60h).
        val color3 = avatarTintColor.copy(alpha = 0.15f)
        // blob 1: top, drifts vertically
        drawCircle(
            brush = Brush.radialGradient(listOf(color1, Color.Transparent), center = Offset(w * 0.5f, h * (blob1Y * 0.15f - 0.08f)), radius = radius1),
            radius = radius1, center = Offset(w * 0.5f, h * (blob1Y * 0.15f - 0.08f)),
        )
        // blob 2: lower right, drifts diagonally
        drawCircle(
            brush = Brush.radialGradient(listOf(color2, Color.Transparent), center = Offset(w * (1.12f - blob2X * 0.2f), h * (0.94f - blob2Y * 0.13f)), radius = radius2),
            radius = radius2, center = Offset(w * (1.12f - blob2X * 0.2f), h * (0.94f - blob2Y * 0.13f)),
        )
        // blob 3: left edge, drifts diagonally
        drawCircle(
            brush = Brush.radialGradient(listOf(color3, Color.Transparent), center = Offset(w * (-0.08f + blob3X * 0.16f), h * (0.78f - blob3Y * 0.18f)), radius = radius3),
            radius = radius3, center = Offset(w * (-0.08f + blob3X * 0.16f), h * (0.78f - blob3Y * 0.18f)),
        )
    }
}
