/*
 * Holds one stored snackbar composable that passes its SnackbarData to UpdateSnackbar, so the app
 * shell can reuse the same lambda through getUpdateSnackbar().
 */
package app.elsalor.messenger.app.ui

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

import app.elsalor.messenger.app.update.UpdateSnackbar

/**
 * Shared snackbar content of the app shell.
 */
object ComposableSingletonsElsalorNativeAppKt {
    private var updateSnackbarContent: @Composable (SnackbarData) -> Unit = { data ->
        UpdateSnackbar(data)
    }

    fun getUpdateSnackbar(): @Composable (SnackbarData) -> Unit = updateSnackbarContent
}
