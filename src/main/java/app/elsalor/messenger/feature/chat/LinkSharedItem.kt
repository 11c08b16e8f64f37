/*
 * Draws one shared-link row of a lazy list by index, using the link's URL as the title and its
 * formatted timestamp as the subtitle. Taps run a remembered OpenLinkAction, and the trailing
 * actions get onGoToMessage.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.elsalor.messenger.core.common.model.ChatSharedLink

class LinkSharedItem(
    private val items: List<ChatSharedLink>,
    private val context: Context,
    private val onGoToMessage: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val link = items[index]
            // Remembered per context and link, so the action object is kept across recompositions
            // until either of them changes.
            val linkClick = remember(context, link) {
                OpenLinkAction(
                    context,
                    link,
                )
            }
            SharedRow(
                icon = Icons.Filled.Link,
                title = link.url,
                subtitle = formatSharedTimestamp(link.timestamp),
                onClick = linkClick,
                trailing = { LinkSharedActions(link, onGoToMessage)() },
            )
        }
    }
}
