/*
 * One navigation entry; the selected icon and content description default to the icon and label.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.ui.graphics.vector.ImageVector

data class ElsalorNavItem(
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon,
    val contentDescription: String = label,
)
