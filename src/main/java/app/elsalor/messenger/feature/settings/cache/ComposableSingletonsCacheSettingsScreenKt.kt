/*
 * Keeps the fixed, parameterless composable pieces of the cache settings screen as stored lambdas:
 * the back-arrow icon, the clear-confirmation title and message, the clear, cancel and show-all
 * button labels, and a preview of the whole screen. None of them captures state, so each field
 * holds one lambda instance that callers can pass as a slot again and again instead of building a
 * new one on every recomposition. All text comes from string resources, so it follows the device
 * locale.
 */
package app.elsalor.messenger.feature.settings.cache

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.core.mediacache.CacheCategoryStats
import app.elsalor.messenger.core.mediacache.CacheConfig
import app.elsalor.messenger.core.mediacache.CacheStats
import app.elsalor.messenger.core.mediacache.MediaKind

internal object ComposableSingletonsCacheSettingsScreenKt {
    /**
     * Back navigation icon whose content description is the localized back label, so screen
     * readers announce it.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-1`: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector =
                    androidx.compose.material.icons.Icons.AutoMirrored.Filled
                        .ArrowBack,
                contentDescription = stringResource(app.elsalor.messenger.feature.settings.R.string.common_back),
            )
        }

    /**
     * Title of the clear-cache confirmation, in the titleLarge style.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-2`: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(
                text = stringResource(app.elsalor.messenger.feature.settings.R.string.cache_clear_confirm_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }

    /**
     * Body of that confirmation, drawn in onSurfaceVariant so it reads as secondary to the title.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-3`: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(
                text = stringResource(app.elsalor.messenger.feature.settings.R.string.cache_clear_confirm_message),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Label for the confirming clear button; the RowScope receiver fits button content slots, and
     * the error color marks the action as destructive.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-4`: @Composable RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(
                text = stringResource(app.elsalor.messenger.feature.settings.R.string.cache_clear),
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * Label for the dismissing button, left in the default text color so it stays visually weaker
     * than the clear action.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-5`: @Composable RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(
                text = stringResource(app.elsalor.messenger.feature.settings.R.string.common_cancel),
            )
        }

    /**
     * Show-all label, also shaped as RowScope content so it can sit directly inside a button.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-6`: @Composable RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(
                text = stringResource(app.elsalor.messenger.feature.settings.R.string.cache_show_all),
            )
        }

    /**
     * Preview content: the cache settings screen with sample statistics and no-op callbacks.
     */
    @kotlin.jvm.JvmField
    internal var `lambda-7`: @Composable () -> Unit =
        {
            CacheSettingsScreen(
                CacheSettingsUiState.Content(
                    stats =
                        CacheStats(
                            totalBytes = 432L * 1024 * 1024,
                            totalFiles = 84,
                            byKind =
                                mapOf(
                                    MediaKind.Image to
                                        CacheCategoryStats(
                                            128L * 1024 * 1024,
                                            44,
                                        ),
                                    MediaKind.Video to
                                        CacheCategoryStats(
                                            256L * 1024 * 1024,
                                            6,
                                        ),
                                    MediaKind.Audio to
                                        CacheCategoryStats(
                                            32L * 1024 * 1024,
                                            20,
                                        ),
                                    MediaKind.Document to
                                        CacheCategoryStats(
                                            16L * 1024 * 1024,
                                            14,
                                        ),
                                ),
                            maxBytes = CacheConfig.DEFAULT_MAX_BYTES,
                        ),
                    config = CacheConfig(),
                ),
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }
}
