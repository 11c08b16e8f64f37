/*
 * Maps each UiChatSource to the localized title the chat list shows for it. The mapping is a
 * composable getter on the enum-like type, so callers read it as a property. Each read resolves
 * the string resource against the current composition, so the title follows the active locale.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.feature.chatlist.R
import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal val UiChatSource.chatListTitle: String
    /**
     * The when is used as a value, so it must cover every UiChatSource. A new source needs its own
     * title here.
     */
    @Composable get() = when (this) {
        // Each branch reads its own string resource from this module's R, and no source shares a
        // resource with another.
        UiChatSource.LightKar -> stringResource(R.string.chatlist_source_lightkar)
        UiChatSource.Telegram -> stringResource(R.string.chatlist_source_telegram)
        UiChatSource.MAX -> stringResource(R.string.chatlist_source_max)
        UiChatSource.VK -> stringResource(R.string.chatlist_source_vk)
        UiChatSource.Mattermost -> stringResource(R.string.chatlist_source_mattermost)
    }
