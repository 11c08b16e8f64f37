/*
 * Holds a fixed, ordered scale of named dp spacing sizes.
 */
package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing scale — 4 / 8 / 12 / 16 / 20 / 24 / 32 / 48 dp.
 */
object ElsalorSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    /**
     * Steps widen past xl: 4 dp apart up to 24, then 8, then 16.
     */
    val xxl = 32.dp
    val xxxl = 48.dp
}
