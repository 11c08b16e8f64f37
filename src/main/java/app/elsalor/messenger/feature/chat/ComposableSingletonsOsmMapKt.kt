/*
 * Holds two fixed composable lambdas that draw the Add and Remove icons. Each is created once in
 * an object, so every caller gets the same instance.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.internal.StabilityInferred

@Suppress("KotlinNothingValueException")
@StabilityInferred(parameters = 0)
internal object ComposableSingletonsOsmMapKt {
    /**
     * Draws the Add icon. Its contentDescription is null, so the icon gives accessibility services
     * no label.
     */
    internal val `lambda$251666000`: @Composable () -> Unit =
            @ComposableTarget(applier = "androidx.compose.ui.UiComposable") {
                Icon(imageVector = Icons.Default.Add, contentDescription = null)
            }

    /**
     * Same as the lambda above, but draws the Remove icon.
     */
    internal val `lambda$-84842567`: @Composable () -> Unit =
            @ComposableTarget(applier = "androidx.compose.ui.UiComposable") {
                Icon(imageVector = Icons.Default.Remove, contentDescription = null)
            }
}
