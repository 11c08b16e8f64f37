/*
 * Provides the composable building blocks that settings screens are assembled from, all coloured
 * from the current MaterialTheme and holding no state of their own. A section label sits above a
 * SettingsTileCard, whose Column stacks rows directly, so SettingsTileRow and PersonRow instances
 * placed inside it line up top to bottom with SettingsTileDivider between them. SettingsTileRow
 * lays out an optional icon badge, a weighted text column and then, in order, the value text, the
 * trailing slot and SettingsChevron when asked.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize

/** Small caps-style heading above a settings card. */
@Composable
fun SettingsSectionLabel(text: String, modifier: Modifier = Modifier) {
    // The 24dp start inset sits 8dp further in than the card, whose outer padding is 16dp.
    Text(
        text = text,
        modifier = modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Rounded card that groups settings rows. */
@Composable
fun SettingsTileCard(content: @Composable ColumnScope.() -> Unit) {
    // The horizontal padding is in the Surface modifier, so it insets the card from the screen
    // edges rather than spacing its content.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Passing the lambda straight to Column gives callers a ColumnScope, so rows can use
        // column modifiers.
        Column(content = content)
    }
}

/** Thin divider between rows of a card; start indents it past the icon column. */
@Composable
fun SettingsTileDivider(start: Dp = 56.dp) {
    // Half the alpha of outlineVariant keeps the line faint against surfaceContainer; pass a
    // smaller start to run it nearly edge to edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = start),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )
}

/**
 * Decorative only: contentDescription is null so accessibility services skip it, and the
 * auto-mirrored icon points the other way in right-to-left layouts.
 */
@Composable
fun SettingsChevron() {
    Icon(
        Icons.AutoMirrored.Filled.NavigateNext,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One settings row: optional tinted icon, title with subtitle, a value text and a trailing slot.
 * A row with onClick is tappable; showChevron adds the navigate-next arrow.
 */
@Composable
fun SettingsTileRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    value: String? = null,
    imageVector: ImageVector? = null,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    titleColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    showChevron: Boolean = false,
    showDivider: Boolean = false,
    subtitleMaxLines: Int = 3,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable comes before padding, so the tap target and ripple cover the whole row including
    // its padding; without onClick no clickable is added at all.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 28dp rounded square filled with accentColor holds a white 18dp glyph, so the accent
        // must contrast with white.
        if (imageVector != null) {
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(accentColor),
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
        // weight(1f) lets the text column take all width left over, which pushes value, trailing
        // and chevron to the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only the title dims when disabled; subtitle and value keep their colour.
            Text(title, style = MaterialTheme.typography.bodyLarge, color = if (enabled) titleColor else titleColor.copy(alpha = 0.5f))
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = subtitleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The value is capped at one line so a long value cannot push the title column off the
        // row.
        if (value != null) {
            Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // The trailing slot comes after the value and before the chevron, so a row showing all
        // three keeps that order.
        trailing?.invoke()
        if (showChevron) SettingsChevron()
    }
}

/** A person's avatar, name and @username, followed by the row's actions. */
@Composable
fun PersonRow(person: AccountPerson, actions: @Composable RowScope.() -> Unit) {
    // Start padding is 16dp but end padding only 8dp, so the actions sit closer to the card's
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ElsalorAvatar(name = person.name, size = ElsalorAvatarSize.Small, imageUrl = person.avatarUrl)
        Column(Modifier.weight(1f)) {
            // Long names are cut with an ellipsis on one line, keeping the row at its 64dp minimum
            // height.
            Text(person.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The username is shown with an @ prefix and limited to one line.
            Text("@${person.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // actions runs in the Row's scope, so callers can use weight or alignment on what they
        // add.
        actions()
    }
}
