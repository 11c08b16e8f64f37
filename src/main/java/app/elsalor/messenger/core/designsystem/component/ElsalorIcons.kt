/*
 * Maps a fixed set of Material icons to the names the design system's components use, so each icon
 * can be changed in one place.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the design system's components share. */
object ElsalorIcons {
    /**
     * Each property is a getter that returns the Material icon on every read. The arrow and reply
     * icons use the AutoMirrored variants, which flip in right-to-left layouts.
     */
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val ArrowForward: ImageVector get() = Icons.AutoMirrored.Filled.ArrowForward
    val Reply: ImageVector get() = Icons.AutoMirrored.Filled.Reply
    val Download: ImageVector get() = Icons.Filled.Download
    val Share: ImageVector get() = Icons.Filled.Share
    val Delete: ImageVector get() = Icons.Filled.Delete
    /**
     * The status for a message being deleted is drawn with the RemoveCircleOutline icon.
     */
    val StatusDeleting: ImageVector get() = Icons.Filled.RemoveCircleOutline
}
