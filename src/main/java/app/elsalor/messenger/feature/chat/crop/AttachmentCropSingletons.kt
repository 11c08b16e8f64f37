/*
 * Holds the composable content of the crop screen's buttons as lambdas in a singleton object. Each
 * caller gets the same lambda instance instead of building a new one.
 */
package app.elsalor.messenger.feature.chat.crop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Содержимое кнопок экрана обрезки: иконка поворота на 90° и текст отмены.
 */
internal object AttachmentCropSingletons {
    /**
     * A white rotate icon whose contentDescription is the label accessibility services read out.
     */
    internal val iconRotateLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.RotateRight,
            contentDescription = "Повернуть на 90°",
            tint = Color.White,
        )
    }

    /**
     * The RowScope receiver lets it fill Row-based content slots, such as those of Material
     * buttons.
     */
    internal val cancelTextLambda: @Composable RowScope.() -> Unit = {
        Text("CANCEL", color = Color.White, fontWeight = FontWeight.Medium)
    }
}
