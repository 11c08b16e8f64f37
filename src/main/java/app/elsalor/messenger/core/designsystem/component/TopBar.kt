/*
 * Two Material 3 top bars whose titles animate when their text changes. ElsalorTopBar wraps the
 * library TopAppBar and swaps the title with a fade-and-slide transition. ElsalorChatTopBar builds
 * a 64dp row from the back button, a flexible avatar and text block, and caller actions. It also
 * picks a subtitle from the caller's text, a custom slot or the online flag. Motion timing comes
 * from ElsalorMotion and spacing from ElsalorSpacing, so both bars follow the shared theme.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorMotion
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * Generic screen bar. By default the container and every content color come from the theme's
 * background and onBackground pair, and the title style falls back to titleLarge when titleStyle
 * is null.
 */
@Composable
fun ElsalorTopBar(
    title: String,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle? = null,
    navigationIcon: @Composable (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    colors: TopAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
        titleContentColor = MaterialTheme.colorScheme.onBackground,
        actionIconContentColor = MaterialTheme.colorScheme.onBackground
    )
) {
    // TopAppBar needs a non-null navigation slot, so a null navigationIcon becomes an empty lambda
    // and no icon is drawn.
    TopAppBar(
        title = {
            AnimatedContent(
                targetState = title,
                transitionSpec = {
                    (fadeIn(animationSpec = ElsalorMotion.standardSpec()) + slideInVertically(animationSpec = ElsalorMotion.standardSpec()) { it / 3 }) togetherWith
                    (fadeOut(animationSpec = ElsalorMotion.shortSpec()) + slideOutVertically(animationSpec = ElsalorMotion.shortSpec()) { -it / 3 })
                },
                label = "topBarTitle"
            ) { targetTitle ->
                Text(
                    text = targetTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = titleStyle ?: MaterialTheme.typography.titleLarge
                )
            }
        },
        modifier = modifier,
        navigationIcon = navigationIcon ?: {},
        actions = actions,
        colors = colors
    )
}

/**
 * Chat header row: back button, avatar with animated title and subtitle, and trailing actions.
 */
@Composable
fun ElsalorChatTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleIsActive: Boolean = false,
    subtitleContent: (@Composable () -> Unit)? = null,
    isOnline: Boolean = false,
    avatarUrl: String? = null,
    onTitleClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The fixed 64dp height and centered alignment keep the back button, avatar and text on one
    // line even when the subtitle appears or disappears.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = ElsalorSpacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onBack runs on every tap, and the button's content description is a fixed string.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = ElsalorIcons.ArrowBack,
                contentDescription = "Назад",
            )
        }
        Spacer(modifier = Modifier.width(ElsalorSpacing.xxs))
        // weight(1f) gives this block all the width left between the back button and the actions.
        // It is only clickable when onTitleClick is non-null, so a bar without a handler has no
        // click behavior on the title area.
        Row(
            modifier = Modifier
                .weight(1f)
                .then(if (onTitleClick != null) Modifier.clickable { onTitleClick() } else Modifier),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title is passed as the avatar name, so the avatar gets both the title and the
            // online flag from this bar.
            ElsalorAvatar(
                name = title,
                size = ElsalorAvatarSize.Small,
                isOnline = isOnline,
                imageUrl = avatarUrl
            )
            Spacer(modifier = Modifier.width(ElsalorSpacing.sm))
            // The inner weight lets long titles ellipsize inside the remaining width instead of
            // pushing the avatar or actions off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The slide offset is a third of the text height. For example, a 60px line enters
                // from 20px below and leaves to 20px above while fading.
                AnimatedContent(
                    targetState = title,
                    transitionSpec = {
                        (fadeIn(animationSpec = ElsalorMotion.standardSpec()) + slideInVertically(animationSpec = ElsalorMotion.standardSpec()) { it / 3 }) togetherWith
                        (fadeOut(animationSpec = ElsalorMotion.shortSpec()) + slideOutVertically(animationSpec = ElsalorMotion.shortSpec()) { -it / 3 })
                    },
                    label = "chatTopBarTitle"
                ) { targetTitle ->
                    Text(
                        text = targetTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // An explicit subtitle takes precedence over the online flag. The built-in online
                // label is used only when subtitle is null and isOnline is true, and otherwise the
                // value is null.
                val subtitleText = subtitle ?: if (isOnline) "в сети" else null
                
                // A custom subtitleContent replaces the text path entirely, so subtitle,
                // subtitleIsActive and the online label are ignored and no transition runs.
                if (subtitleContent != null) {
                    subtitleContent()
                } else {
                    // This uses the full text height as the offset, unlike the title's one third,
                    // and the enter slide uses the snappy spring rather than the standard spec.
                    AnimatedContent(
                        targetState = subtitleText,
                        transitionSpec = {
                            (fadeIn(animationSpec = ElsalorMotion.standardSpec()) + slideInVertically(animationSpec = ElsalorMotion.springSnappy()) { it }) togetherWith
                            (fadeOut(animationSpec = ElsalorMotion.shortSpec()) + slideOutVertically(animationSpec = ElsalorMotion.shortSpec()) { -it })
                        },
                        label = "chatTopBarSubtitle"
                    ) { targetSubtitle ->
                        if (targetSubtitle != null) {
                            // The accent color applies when the caller marks the subtitle active,
                            // or when the shown text is the built-in online label.
                            val subtitleColor = if (subtitleIsActive || (subtitle == null && isOnline)) {
                                MaterialTheme.colorScheme.secondary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            Text(
                                text = targetSubtitle,
                                color = subtitleColor,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            // A zero-height spacer gives AnimatedContent a null state to render,
                            // so an old subtitle can still animate out when the new value is null.
                            Spacer(modifier = Modifier.height(0.dp))
                        }
                    }
                }
            }
        }
        // The actions sit at the end of the row after the weighted title block and keep their
        // natural width.
        Row(verticalAlignment = Alignment.Top) {
            actions()
        }
    }
}
