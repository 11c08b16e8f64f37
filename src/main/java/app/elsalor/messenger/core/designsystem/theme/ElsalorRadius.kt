package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Corner radius scale, from square (`none`) to fully rounded (`pill`).
 */
object ElsalorRadius {
    val none = 0.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    /**
     * Compose scales down corners that exceed the shape's size. At 100 dp the ends are fully round
     * on anything under 200 dp tall.
     */
    val pill = 100.dp
}
