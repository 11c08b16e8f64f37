/*
 * Holds reusable composable lambdas for a top bar: empty row and content slots, a back-arrow icon
 * tinted with the theme's onBackground color, and a single-line animated title text. Each is
 * stored once in an object, so every read returns the same lambda instance.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

internal object ComposableSingletonsTopBarKt {
    /**
     * Renders nothing, so a row slot given this lambda stays empty.
     */
    internal val `lambda$1465609626`: @Composable RowScope.() -> Unit = {
        }

    internal val `lambda$1548463171`: @Composable () -> Unit = {
        }

    internal val `lambda$-1167518279`: @Composable RowScope.() -> Unit = {
            }

    internal val `lambda$364326370`: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }

    /**
     * The parameter is the string being shown by the animated content, and the text clips it to
     * one line with an ellipsis.
     */
    internal val `lambda$1626263624`: @Composable AnimatedContentScope.(String) -> Unit = { current: String ->
            Text(
                text = current,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
}
