/*
 * Stacks an optional spinner, title, message and secondary button in a centred column that fills
 * its parent. Each part appears only when it has content, so one composable serves loading, empty
 * and error states.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/** A full-size empty, error or loading pane: optional spinner, title, message and one action. */
@Composable
fun ElsalorStatePane(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    loading: Boolean = false,
) {
    // spacedBy with CenterVertically keeps the gaps fixed and centres the whole group vertically.
    Column(
        modifier = modifier.fillMaxSize().padding(ElsalorSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shown in addition to any text, above the title.
        if (loading) CircularProgressIndicator()
        // An empty title or message takes no slot and adds no spacing gap.
        if (title.isNotEmpty()) {
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
        if (message.isNotEmpty()) {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // The button appears only when both the label and the callback are given; either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) {
            ElsalorButton(text = actionLabel, onClick = onAction, variant = ElsalorButtonVariant.Secondary)
        }
    }
}
