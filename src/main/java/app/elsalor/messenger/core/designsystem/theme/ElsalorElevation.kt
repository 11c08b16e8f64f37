package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.ui.unit.dp

/**
 * Elevation scale — a quiet, near-flat feel.
 */
object ElsalorElevation {
    val none = 0.dp
    val low = 1.dp
    /**
     * From medium upward each step doubles: 3, 6, 12, 24 dp.
     */
    val medium = 3.dp
    val high = 6.dp
    val overlay = 12.dp
    val modal = 24.dp
}
