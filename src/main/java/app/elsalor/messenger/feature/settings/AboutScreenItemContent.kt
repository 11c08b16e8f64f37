/*
 * Draws the string at a lazy list index in the theme's medium body text style.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AboutScreenItemContent(
    private val items: List<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws IndexOutOfBoundsException.
        val item = items[index]
        Text(item, style = MaterialTheme.typography.bodyMedium)
    }
}
