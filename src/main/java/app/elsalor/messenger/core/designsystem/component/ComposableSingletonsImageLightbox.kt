/*
 * Each value is a composable lambda created once when the object initializes, so every read of a
 * property returns the same instance. Compose can then treat that argument as unchanged between
 * recompositions. The close and more icons are drawn white and carry accessibility labels. The
 * action icons have no labels and sit beside separate text lambdas. The loading spinner needs an
 * animated-visibility receiver.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.R

/**
 * Stateless composable lambdas shared by the image lightbox: chrome icons,
 * action labels with their icons, and the loading spinner.
 */
internal object ComposableSingletonsImageLightbox {

    /**
     * Drawn at 22dp with a white tint so it shows on a dark backdrop. Its content description
     * comes from a string resource, so screen readers announce it.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.ds_lightbox_close),
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    /**
     * Sized and tinted the same as closeIcon so the two header icons match.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.ds_lightbox_more),
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    /**
     * The label is resolved with stringResource while composing, so it follows the current locale
     * and configuration.
     */
    internal val downloadText: @Composable () -> Unit = {
        Text(stringResource(R.string.ds_lightbox_download))
    }

    /**
     * A null content description makes accessibility services skip this icon. This icon and the
     * other action icons below rely on their text lambdas for meaning.
     */
    internal val downloadIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Download, contentDescription = null)
    }

    internal val goToMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.ds_lightbox_go_to_message))
    }

    internal val goToMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Forum, contentDescription = null)
    }

    internal val shareText: @Composable () -> Unit = {
        Text(stringResource(R.string.ds_lightbox_share))
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null)
    }

    internal val replyText: @Composable () -> Unit = {
        Text(stringResource(R.string.ds_lightbox_reply))
    }

    /**
     * Only this icon is AutoMirrored, so it flips horizontally in right-to-left layouts.
     */
    internal val replyIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null)
    }

    internal val deleteText: @Composable () -> Unit = {
        Text(stringResource(R.string.ds_lightbox_delete))
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null)
    }

    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed as AnimatedVisibility
     * content. The body never uses the scope.
     */
    internal val loadingIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(40.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    }

    /**
     * Draws the same icon as closeIcon, but it is a separate lambda instance, so the two are not
     * equal by reference.
     */
    internal val overlayCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.ds_lightbox_close),
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }
}
