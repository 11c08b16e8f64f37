/*
 * Holds five icon-only composable lambdas as properties of a single object. Each one draws one
 * Material icon and gets its accessibility label from a string resource through stringResource.
 * Because the lambdas are stored once, anyone who passes them as slot content reuses the same
 * instances across recompositions.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Being a Kotlin object, its properties are created once, on first access, and shared by every
 * caller.
 */
internal object ComposableSingletonsPhotoCropScreenKt {

    /**
     * The AutoMirrored variant of the back arrow flips direction under right-to-left layouts.
     */
    internal val `lambda$1155316185`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }

    internal val `lambda$-1119344442`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Rotate90DegreesCcw, contentDescription = stringResource(R.string.crop_rotate))
    }

    internal val `lambda$1159541487`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.RestartAlt, contentDescription = stringResource(R.string.crop_reset))
    }

    /**
     * The labels are resolved when the icon is composed, so they follow the current locale and
     * configuration.
     */
    internal val `lambda$1022621153`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Remove, contentDescription = stringResource(R.string.crop_zoom_out))
    }

    internal val `lambda$614540938`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = stringResource(R.string.crop_zoom_in))
    }
}
