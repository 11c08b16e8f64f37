/*
 * Holds one shared composable lambda, built once with tracked = false, that shows the call
 * listening settings label inside a RowScope.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

/**
 * UNCHECKED_CAST is suppressed for casting the lambda instance to Function3 with a RowScope
 * receiver.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsCallListeningControlsKt {
    internal val `lambda$-700157463` = composableLambdaInstance(
        key = -700157463,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.call_listening_settings))
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
