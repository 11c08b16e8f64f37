/*
 * Holds composable content for the security settings screen as properties of one shared object.
 * There are two icon-only lambdas, one lazy-list item that shows a notice, and one lambda that
 * renders SecurityScreen with fixed inputs. Because each property is created once, callers get the
 * same lambda instance every time.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsSecurityScreenKt {

    internal val `lambda$-856074205`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }

    /**
     * The LazyItemScope receiver means this can only run as the content of a lazy list item. It
     * passes the title and body strings to SecurityNotice in that order.
     */
    internal val noRecoveryNoticeItem: @Composable LazyItemScope.() -> Unit = {
        SecurityNotice(stringResource(R.string.security_no_recovery_title), stringResource(R.string.security_no_recovery_body))
    }

    /**
     * The close icon's label comes from its own resource, separate from the shared back label.
     */
    internal val `lambda$1165674713`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.security_close))
    }

    /**
     * The seven model values are positional, so their order must match the SecurityUiModel
     * constructor. Dismiss does nothing, and each suspend callback ignores its arguments and
     * returns Success. remember keeps the SnackbarHostState across recompositions.
     */
    internal val `lambda$1244331252`: @Composable () -> Unit = {
        val model = SecurityUiModel("user@mail.example", "hybrid", true, true, "separate_secret", true, true)

        val onDismiss = {}

        val onEmailSubmit: suspend (String) -> SecurityActionResult = {
            SecurityActionResult.Success
        }

        val onModeChange: suspend (String, String) -> SecurityActionResult = { _, _ ->
            SecurityActionResult.Success
        }

        val onSecretChange: suspend (String, String) -> SecurityActionResult = { _, _ ->
            SecurityActionResult.Success
        }

        val onDeviceChange: suspend (String) -> SecurityActionResult = {
            SecurityActionResult.Success
        }

        val snackbarHost = remember { SnackbarHostState() }
        SecurityScreen(model, onDismiss, onEmailSubmit, onModeChange, onSecretChange, onDeviceChange, snackbarHost)
    }
}
