/*
 * Holds the title, subtitle, tinted icon and click callback for one new-chat menu entry.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class NewChatMenuAction(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val iconTint: Color,
    val onClick: () -> Unit,
)
