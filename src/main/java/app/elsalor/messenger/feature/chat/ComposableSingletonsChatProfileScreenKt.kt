/*
 * Holds ready-made composable lambdas for the chat profile screen's top bar, overflow menu,
 * shared-content list items and item actions. Each one is stored once in a field of an internal
 * object, so callers can pass the same instance wherever a slot such as an icon, menu text or lazy
 * list item is expected. Fields are initialized when the object is first accessed. Each lambda
 * only reads theme colors and string resources from the composition it runs in, so it keeps no
 * state of its own.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Singletons file for composable lambdas
 */
internal object ComposableSingletonsChatProfileScreenKt {
    /**
     * The content description here is a fixed literal rather than a string resource, unlike
     * backIcon below, which shows the same arrow icon.
     */
    internal val `lambda$293630248`: @Composable() (() -> Unit) = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }

    internal val `lambda$_278068254`: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.MoreVert, contentDescription = "Ещё") }

    internal val wallpaperMenuText: @Composable() (() -> Unit) = @Composable { Text(stringResource(R.string.wallpaper_chat)) }

    internal val `lambda$_95990487`: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.Image, contentDescription = null) }

    /**
     * Tinted with the theme's error color to mark a destructive action; the null description
     * leaves the icon out of accessibility announcements.
     */
    internal val `lambda$_918803104`: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

    internal val backIcon: @Composable() (() -> Unit) = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.group_manage_back)) }

    internal val moreIcon: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.chat_action_more)) }

    internal val manageMenuText: @Composable() (() -> Unit) = @Composable { Text(stringResource(R.string.group_manage_manage)) }

    /**
     * The LazyItemScope receiver is what makes fillParentMaxWidth available; it sizes the item to
     * the width of the enclosing lazy list's viewport.
     */
    internal val loadingItem: @Composable() LazyItemScope.() -> Unit = @Composable { LoadingContent(Modifier.fillParentMaxWidth()) }

    /**
     * The five empty-state items differ only in the string resource passed to EmptyContent: one
     * each for media, files, links, voice and pinned.
     */
    internal val emptyMediaItem: @Composable() LazyItemScope.() -> Unit = @Composable { EmptyContent(stringResource(R.string.group_manage_empty_media)) }

    internal val emptyFilesItem: @Composable() LazyItemScope.() -> Unit = @Composable { EmptyContent(stringResource(R.string.group_manage_empty_files)) }

    internal val emptyLinksItem: @Composable() LazyItemScope.() -> Unit = @Composable { EmptyContent(stringResource(R.string.group_manage_empty_links)) }

    internal val emptyVoiceItem: @Composable() LazyItemScope.() -> Unit = @Composable { EmptyContent(stringResource(R.string.group_manage_empty_voice)) }

    internal val emptyPinnedItem: @Composable() LazyItemScope.() -> Unit = @Composable { EmptyContent(stringResource(R.string.group_manage_empty_pinned)) }

    /**
     * Drawn at a fixed 18 dp with the primary tint; its description is a literal string rather
     * than a resource.
     */
    internal val callIcon: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.Phone, contentDescription = "Позвонить", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

    internal val `lambda$_253752208`: @Composable() (() -> Unit) = @Composable { Icon(Icons.AutoMirrored.Filled.NavigateNext, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.outlineVariant) }

    /**
     * Padding is applied before size, so the 22 dp icon sits inside 6 dp of padding on every side,
     * for a 34 dp footprint (22 + 2 × 6).
     */
    internal val `lambda$_14877219`: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.PlayArrow, contentDescription = "Видео", modifier = Modifier.padding(6.dp).size(22.dp), tint = MaterialTheme.colorScheme.onPrimary) }

    /**
     * Same content as moreIcon, but kept as a separate instance.
     */
    internal val sharedItemMoreIcon: @Composable() (() -> Unit) = @Composable { Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.chat_action_more)) }

    internal val goToMessageText: @Composable() (() -> Unit) = @Composable { Text(stringResource(R.string.profile_jump_message)) }

    internal val copyLinkText: @Composable() (() -> Unit) = @Composable { Text(stringResource(R.string.chat_action_copy_link)) }
}
