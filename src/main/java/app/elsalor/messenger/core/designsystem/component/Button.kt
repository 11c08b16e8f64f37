/*
 * Draws the design-system button by mapping ElsalorButtonVariant to a Material 3 button: Primary
 * and Destructive use Button, Secondary uses FilledTonalButton, Ghost uses OutlinedButton and Text
 * uses TextButton. Every branch gets the same modifier chain, padding, enabled rule and
 * interaction source, so press feedback and loading behave the same in each. ButtonContent builds
 * the inner row. It picks a leading adornment (spinner, icon or nothing) and animates between them
 * ahead of the text label. The ButtonAdornment enum is the state key for that animation.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.theme.ElsalorMotion
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.core.designsystem.theme.semanticError
import app.elsalor.messenger.core.designsystem.theme.semanticOnError

/**
 * Design-system button. Always one of: Primary, Secondary, Ghost, Destructive, Text.
 */
@Composable
fun ElsalorButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ElsalorButtonVariant = ElsalorButtonVariant.Primary,
    size: ElsalorButtonSize = ElsalorButtonSize.Medium,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Vertical padding is zero because the modifier below fixes the height from size.height, so
    // only horizontalPad shapes the content area.
    val contentPadding = PaddingValues(horizontal = size.horizontalPad.dp, vertical = 0.dp)

    // Spring-based press feedback: button scales 0.96 on press, springs back on release.
    val interactionSource = remember { MutableInteractionSource() }
    // This only reports presses because the same interactionSource is passed to each Material
    // button below. remember keeps one source across recompositions, so the pressed state isn't
    // lost.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Shrinks only when the button can act. For example, pressed with enabled=true but
    // loading=true gives 1f, so a busy button doesn't react to touch.
    val targetScale = if (isPressed && enabled && !loading) 0.96f else 1f
    // Animating toward the target means a quick press and release reverses from the current scale
    // with a spring rather than jumping.
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = ElsalorMotion.springInteractive(),
        label = "buttonPressScale",
    )
    // The caller's modifier comes first, then height, then scale. scale is a draw-time transform,
    // so layout size stays fixed and neighbours don't move while the button shrinks.
    val pressModifier = modifier
        .height(size.height.dp)
        .scale(animatedScale)

    // Each branch passes enabled && !loading, so a loading button ignores clicks whatever its
    // variant.
    when (variant) {
        ElsalorButtonVariant.Primary -> Button(
            onClick = onClick,
            modifier = pressModifier,
            enabled = enabled && !loading,
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            ButtonContent(text, icon, loading)
        }
        ElsalorButtonVariant.Secondary -> FilledTonalButton(
            onClick = onClick,
            modifier = pressModifier,
            enabled = enabled && !loading,
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            ButtonContent(text, icon, loading)
        }
        // The border takes enabled alone, not loading, so a loading Ghost button keeps its enabled
        // border style while its clicks are off.
        ElsalorButtonVariant.Ghost -> OutlinedButton(
            onClick = onClick,
            modifier = pressModifier,
            enabled = enabled && !loading,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            border = ButtonDefaults.outlinedButtonBorder(enabled = enabled),
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            ButtonContent(text, icon, loading)
        }
        // Same composable as Primary, but the container and content colours come from the theme's
        // semantic error pair.
        ElsalorButtonVariant.Destructive -> Button(
            onClick = onClick,
            modifier = pressModifier,
            enabled = enabled && !loading,
            colors = ButtonDefaults.buttonColors(
                containerColor = semanticError,
                contentColor = semanticOnError,
            ),
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            ButtonContent(text, icon, loading)
        }
        ElsalorButtonVariant.Text -> TextButton(
            onClick = onClick,
            modifier = pressModifier,
            enabled = enabled && !loading,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            ButtonContent(text, icon, loading)
        }
    }
}

/**
 * AnimatedContent compares these values to decide when to run a transition. Swapping one icon
 * vector for another stays Icon, so it runs no transition.
 */
private enum class ButtonAdornment {
    None,
    Loading,
    Icon,
}

@Composable
private fun ButtonContent(
    label: String,
    leadingIcon: ImageVector?,
    loading: Boolean,
) {
    // Circular indicator while loading, else the leading icon if provided, else nothing.
    val adornment: ButtonAdornment = when {
        // Loading is checked first, so loading=true with a non-null icon still shows the spinner.
        loading -> ButtonAdornment.Loading
        leadingIcon != null -> ButtonAdornment.Icon
        else -> ButtonAdornment.None
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The incoming adornment fades in and springs up from 0.6 scale while the outgoing one
        // fades and shrinks to 0.6 at the same time.
        AnimatedContent(
            targetState = adornment,
            transitionSpec = {
                (
                    fadeIn(ElsalorMotion.shortSpec())
                        .plus(scaleIn(ElsalorMotion.springSnappy(), initialScale = 0.6f))
                    ) togetherWith (
                    fadeOut(ElsalorMotion.shortSpec())
                        .plus(scaleOut(ElsalorMotion.shortSpec(), targetScale = 0.6f))
                    )
            },
            label = "buttonAdornment",
        ) { state ->
            when (state) {
                ButtonAdornment.Loading -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The spinner is 18dp, the same size as the icon, so switching between
                        // Loading and Icon keeps the slot width nearly the same.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(ElsalorSpacing.xs))
                    }
                }
                ButtonAdornment.Icon -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The state value doesn't carry the icon, so this null check is what lets
                        // leadingIcon smart-cast to non-null for Icon.
                        if (leadingIcon != null) Icon(
                            imageVector = leadingIcon,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(ElsalorSpacing.xs))
                    }
                }
                ButtonAdornment.None -> {
                    // No leading slot; label sits alone.
                    Spacer(Modifier.width(0.dp))
                }
            }
        }
        // The label sits outside AnimatedContent, so it is never faded. As the adornment slot
        // changes width, the centred row shifts the label sideways.
        Text(text = label, style = MaterialTheme.typography.labelLarge)
    }
}
