/*
 * Draws a clickable, fully rounded filter pill whose background and text colours animate between
 * container and background tones as selection changes. The caller owns the selected state: a tap
 * only calls onClick, and the pill changes look only when it is recomposed with a new selected
 * value. Unselected pills get a thin outline, and selected ones drop it.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorMotion

/** Filter pills — 34dp fully-rounded, accent-weighted when active. */
@Composable
fun ElsalorFilterPill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The target colour flips at once when selected changes, and animateColorAsState eases the
    // drawn colour toward it with the shared standard motion spec.
    val bg by animateColorAsState(
        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.background,
        animationSpec = ElsalorMotion.standardSpec(),
        label = "filterChipBg",
    )
    val textColor by animateColorAsState(
        if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onBackground,
        animationSpec = ElsalorMotion.standardSpec(),
        label = "filterChipText",
    )
    // A 17dp corner radius is half the 34dp height, so both ends are semicircles; the border
    // reuses that shape so the outline follows the same curve.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(17.dp),
        color = bg,
        modifier = modifier.height(34.dp).let { if (!selected) it.border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(17.dp)) else it },
    ) {
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            AnimatedVisibility(
                selected,
                enter = fadeIn(ElsalorMotion.shortSpec()) + expandHorizontally(ElsalorMotion.springSnappy()),
                exit = fadeOut(ElsalorMotion.shortSpec()) + shrinkHorizontally(ElsalorMotion.shortSpec()),
            ) {}
            // The text takes the animated textColor, so it changes in step with the background.
            Text(label, color = textColor, style = MaterialTheme.typography.labelLarge)
        }
    }
}
