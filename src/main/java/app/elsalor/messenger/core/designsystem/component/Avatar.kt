/*
 * Draws an avatar as a colored block with initials, which is always present, and can fade an image
 * in over it once the image loads. It can also show an online dot with a repeating pulse ring. The
 * name alone sets the block color and the initials through the helpers at the end, so the same
 * name always gets the same look. The size value sets the avatar's dimensions, the corner radius,
 * the typography and the dot's size and offset. The image state is kept per URL, so changing the
 * URL starts the fade again.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle

import app.elsalor.messenger.core.designsystem.theme.ElsalorMotion
import app.elsalor.messenger.core.designsystem.theme.sand050
import app.elsalor.messenger.core.designsystem.theme.avatarPalette

import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest

/**
 * Color-block avatar with auto-assigned color from palette, optional image,
 * optional online indicator, and optional square shape.
 */
@Composable
fun ElsalorAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: ElsalorAvatarSize = ElsalorAvatarSize.Medium,
    isOnline: Boolean = false,
    imageUrl: String? = null,
    square: Boolean = false,
) {
    // The color comes from the name's hash, so a given name always maps to the same palette entry.
    // Different names can share a color.
    val bgColor = avatarColorFor(name)
    val initials = initialsFor(name)
    // Only the image receives this description. The initials Text is given none.
    val contentDesc = name // Accessibility: announce name

    val textStyle = avatarTextStyleFor(size)

    // Shape: rounded square when square, otherwise circle
    val shape = if (square) RoundedCornerShape(size.sizeDp * 0.35f) else CircleShape

    // The outer box is the avatar's own bounds, so the online dot's BottomEnd alignment and its
    // offset are measured from the avatar's corner.
    Box(modifier = modifier.size(size.sizeDp), contentAlignment = Alignment.Center) {
        // Color block (always present as placeholder / fallback)
        Box(
            modifier = Modifier
                .size(size.sizeDp)
                .clip(shape)
                .background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            // The initials are drawn first, under the image. They stay visible while the image is
            // loading or after it fails, because the image's alpha only rises on success.
            Text(
                text = initials,
                color = sand050,
                style = textStyle,
            )
            // A null, empty or whitespace-only URL skips the image branch entirely, leaving the
            // color block alone.
            if (!imageUrl.isNullOrBlank()) {
                // Keying on the URL discards the remembered load flag and animation when the URL
                // changes. Without it, a new image would show at full alpha before it finished
                // loading.
                key(imageUrl) {
                    // Fade-in animation from color-block to image
                    var imageLoaded by remember(imageUrl) { mutableStateOf(false) }
                    // The alpha moves from 0 to 1 over 300 ms once the load flag flips. It goes
                    // back to 0 if the flag is reset.
                    val imageAlpha by animateFloatAsState(
                        targetValue = if (imageLoaded) 1f else 0f,
                        animationSpec = tween(
                            durationMillis = 300,
                            easing = ElsalorMotion.Easing.emphasizedDecelerate,
                        ),
                        label = "avatarImageFade",
                    )

                    val ctx = LocalContext.current
                    // The URL itself serves as both the memory and the disk cache key, so repeat
                    // avatars with the same URL reuse the cached image.
                    val req = ImageRequest.Builder(ctx)
                        .data(imageUrl)
                        .memoryCacheKey(imageUrl)
                        .diskCacheKey(imageUrl)
                        .build()
                    // The image sits inside the clipped color block, so it takes the circle or
                    // rounded-square shape without a clip of its own.
                    AsyncImage(
                        model = req,
                        contentDescription = contentDesc,
                        imageLoader = rememberElsalorImageLoader(),
                        modifier = Modifier
                            .size(size.sizeDp)
                            .alpha(imageAlpha),
                        contentScale = ContentScale.Crop,
                        onState = { state ->
                            if (state is AsyncImagePainter.State.Success) {
                                // Only a Success state sets the flag, and nothing sets it back to
                                // false for this URL. Loading and error states leave the image
                                // transparent.
                                imageLoaded = true
                            }
                        },
                    )
                }
            }
        }

        // Online indicator with pulsing ring
        AnimatedVisibility(
            visible = isOnline,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = size.onlineDotOffsetDp, y = size.onlineDotOffsetDp),
            enter = scaleIn(
                animationSpec = ElsalorMotion.springSnappy(),
                initialScale = 0.4f,
            ) + fadeIn(animationSpec = ElsalorMotion.shortSpec()),
            exit = scaleOut(
                animationSpec = ElsalorMotion.shortSpec(),
                targetScale = 0.4f,
            ) + fadeOut(animationSpec = ElsalorMotion.shortSpec()),
        ) {
            // This transition lives inside the AnimatedVisibility content, so the pulse only runs
            // while the dot is shown or animating out.
            val infiniteTransition = rememberInfiniteTransition(label = "onlinePulse")
            // The scale goes from 1 to 1.6 over 1600 ms, then restarts.
            val pulseScale by infiniteTransition.animateFloat(
                initialValue = 1f,
                targetValue = 1.6f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1600, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "onlinePulseScale",
            )
            // The alpha shares the same 1600 ms linear timing as the scale, so the ring fades from
            // 0.45 to 0 as it grows and both jump back together.
            val pulseAlpha by infiniteTransition.animateFloat(
                initialValue = 0.45f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1600, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "onlinePulseAlpha",
            )
            // The ring is declared before the dot, so it draws behind it. Scaling does not change
            // layout, so the ring grows past the box without moving the dot.
            Box(
                modifier = Modifier.size(size.onlineDotSizeDp),
                contentAlignment = Alignment.Center,
            ) {
                // Pulsing ring behind the dot
                Box(
                    modifier = Modifier
                        .size(size.onlineDotSizeDp)
                        .scale(pulseScale)
                        .alpha(pulseAlpha)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
                // Solid dot
                Box(
                    modifier = Modifier
                        .size(size.onlineDotSizeDp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
            }
        }
    }
}

// ── Helpers ────────────────────────────────────────────────────────────

/** Two-letter initials from display name. */
private fun initialsFor(name: String): String {
    // The name is split on runs of whitespace and empty pieces are dropped. For example, "  ada
    // lovelace " becomes ["ada", "lovelace"], which gives "AL".
    val words = name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
    return when {
        // An empty or all-whitespace name falls back to "?".
        words.isEmpty() -> "?"
        // A single word gives up to two characters. For example, "bob" gives "BO" and "x" gives
        // "X".
        words.size == 1 -> words[0].take(2).uppercase()
        else -> "${words[0][0]}${words[1][0]}".uppercase()
    }
}

/** Deterministic avatar color from name hash. */
private fun avatarColorFor(name: String): Color {
    // The mask clears the sign bit, since hashCode can be negative. This keeps the index within 0
    // until the palette size, so the palette must not be empty.
    val index = ((name.hashCode() and 0x7FFFFFFF) % avatarPalette.size)
    return avatarPalette[index]
}

/** Typography for initials based on avatar size. */
@Composable
private fun avatarTextStyleFor(size: ElsalorAvatarSize): TextStyle =
    when (size) {
        // The when has no else branch, so every ElsalorAvatarSize value needs its own branch here.
        ElsalorAvatarSize.Small -> MaterialTheme.typography.labelSmall
        ElsalorAvatarSize.Medium -> MaterialTheme.typography.labelMedium
        ElsalorAvatarSize.Large -> MaterialTheme.typography.titleMedium
        ElsalorAvatarSize.XLarge -> MaterialTheme.typography.headlineMedium
        ElsalorAvatarSize.XXLarge -> MaterialTheme.typography.headlineLarge
    }
