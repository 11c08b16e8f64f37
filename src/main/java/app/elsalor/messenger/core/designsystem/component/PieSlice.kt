/*
 * One pie chart segment with its label, numeric value and color.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.ui.graphics.Color

data class PieSlice(
    val label: String,
    val value: Long,
    val color: Color,
)
