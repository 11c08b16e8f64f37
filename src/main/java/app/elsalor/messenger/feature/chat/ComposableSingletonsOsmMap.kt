/*
 * Holds plus and minus icon lambdas as top-level values. JvmName sets the JVM class name under
 * which these values are exposed.
 */
@file:JvmName("ComposableSingletonsOsmMapLambdas")

package app.elsalor.messenger.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The content description is null, so the icon carries no spoken label of its own and neither does
 * its minus counterpart.
 */
internal val lambda_1105151219: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null)
}

internal val lambda_1410148342: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Remove, contentDescription = null)
}
