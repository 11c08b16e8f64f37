/*
 * Shows a full-screen dialog for paging through a list of images and videos. Each page is drawn by
 * a video player or by a zoomable image view. On top of the pager sit a close button, a page
 * counter and an optional actions menu. The pager's current page is the one shared piece of state:
 * it decides which video is enabled, what the counter shows and which media item the menu actions
 * receive. The image view keeps its own zoom and pan state per page, and it limits panning by the
 * zoom level.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.elsalor.messenger.core.designsystem.R
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest

@Composable
fun ImageLightbox(
    mediaList: List<GalleryMedia>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onDownload: ((GalleryMedia) -> Unit)? = null,
    onGoToMessage: ((GalleryMedia) -> Unit)? = null,
    onShare: ((GalleryMedia) -> Unit)? = null,
    onReply: ((GalleryMedia) -> Unit)? = null,
    onDelete: ((GalleryMedia) -> Unit)? = null,
) {
    // The early return is required, not just a shortcut: with an empty list, lastIndex is -1, and
    // coerceIn(0, -1) below would throw because its minimum is greater than its maximum.
    if (mediaList.isEmpty()) return
    // Back press closes the dialog but a tap outside does not, and turning off the platform
    // default width lets the black surface fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // An out-of-range start index is clamped rather than rejected, so an index of 9 into 4
        // items opens the last page (index 3).
        val pagerState = rememberPagerState(
            initialPage = initialIndex.coerceIn(0, mediaList.lastIndex),
            pageCount = { mediaList.size },
        )
        // Kept inside the dialog content, so each opening of the dialog starts with the menu
        // closed.
        val showMenu = remember { mutableStateOf(false) }
        // The menu button is drawn only when at least one action callback is supplied.
        val hasActions = onDownload != null || onGoToMessage != null || onShare != null || onReply != null || onDelete != null
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
        ) {
            Box(Modifier.fillMaxSize()) {
                // Pages are keyed by URL, so every URL in mediaList must be unique, because the
                // pager does not accept duplicate keys.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    key = { mediaList[it].url },
                ) { page ->
                    val media = mediaList[page]
                    // Videos and images are told not to draw their own close button, because a
                    // single shared one is drawn above the pager.
                    if (media.isVideo) {
                        // enabled is true only for the pager's current page, so neighbouring pages
                        // composed alongside it receive false.
                        ElsalorVideoPlayerContent(
                            videoUrl = media.url,
                            enabled = pagerState.currentPage == page,
                            onClose = onDismiss,
                            showCloseButton = false,
                        )
                    } else {
                        LightboxContent(
                            imageUrl = media.url,
                            onDismiss = onDismiss,
                            showCloseButton = false,
                        )
                    }
                }

                // Close button (top-left)
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.ds_lightbox_image_description),
                        tint = Color.White,
                    )
                }

                // Page indicator (only when > 1)
                if (mediaList.size > 1) {
                    // currentPage is zero-based, so the third of five items reads "3 / 5".
                    Text(
                        text = "${pagerState.currentPage + 1} / ${mediaList.size}",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 26.dp)
                            .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                // Actions menu (top-right)
                if (hasActions) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp),
                    ) {
                        IconButton(
                            onClick = { showMenu.value = true },
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.55f)),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.MoreVert,
                                contentDescription = null,
                                tint = Color.White,
                            )
                        }
                        // Read from the pager at composition, so each menu item acts on whichever
                        // page is showing when the menu is drawn.
                        val currentMedia = mediaList[pagerState.currentPage]
                        DropdownMenu(
                            expanded = showMenu.value,
                            onDismissRequest = { showMenu.value = false },
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            // Each item is added only if its callback is non-null, and it closes
                            // the menu before calling the callback with the current media item;
                            // the items show an icon only.
                            if (onDownload != null) {
                                DropdownMenuItem(
                                    text = {},
                                    leadingIcon = { Icon(ElsalorIcons.Download, null) },
                                    onClick = { showMenu.value = false; onDownload(currentMedia) },
                                )
                            }
                            if (onGoToMessage != null) {
                                DropdownMenuItem(
                                    text = {},
                                    leadingIcon = { Icon(ElsalorIcons.ArrowForward, null) },
                                    onClick = { showMenu.value = false; onGoToMessage(currentMedia) },
                                )
                            }
                            if (onShare != null) {
                                DropdownMenuItem(
                                    text = {},
                                    leadingIcon = { Icon(ElsalorIcons.Share, null) },
                                    onClick = { showMenu.value = false; onShare(currentMedia) },
                                )
                            }
                            if (onReply != null) {
                                DropdownMenuItem(
                                    text = {},
                                    leadingIcon = { Icon(ElsalorIcons.Reply, null) },
                                    onClick = { showMenu.value = false; onReply(currentMedia) },
                                )
                            }
                            if (onDelete != null) {
                                DropdownMenuItem(
                                    text = {},
                                    leadingIcon = { Icon(ElsalorIcons.Delete, null) },
                                    onClick = { showMenu.value = false; onDelete(currentMedia) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one remote image that can be pinch-zoomed between 1x and 5x, panned while zoomed, and
 * toggled by double tap. A spinner stays over the image while it loads.
 */
@Composable
private fun LightboxContent(
    imageUrl: String,
    onDismiss: () -> Unit,
    showCloseButton: Boolean = true,
) {
    val context = LocalContext.current
    val imageLoader = rememberElsalorImageLoader()
    // Target zoom level, always kept within 1 to 5. Gestures write it, and the spring below eases
    // the visible scale toward it.
    val scale = remember { mutableFloatStateOf(1f) }
    // Pan offset in pixels. It is applied as it is, without animation, so it moves with the finger
    // while the scale springs.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Starts as true so the spinner shows before the first image state arrives.
    val isLoading = remember { mutableStateOf(true) }

    val animatedScale by animateFloatAsState(
        targetValue = scale.floatValue,
        animationSpec = spring(stiffness = 400f),
        label = "lightboxScale",
    )

    // The new scale is clamped first, and the pan limit is worked out from that clamped scale.
    val state = rememberTransformableState { zoomChange, panChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
        // The pan limit grows with zoom: scale 2 allows ±800 px, 5 allows ±3200, and at scale 1
        // the limit is 0. Pinching back to 1x therefore also snaps the offset back to centre.
        val maxPan = (scale.floatValue - 1f) * 800f
        offset.value = Offset(
            (offset.value.x + panChange.x).coerceIn(-maxPan, maxPan),
            (offset.value.y + panChange.y).coerceIn(-maxPan, maxPan),
        )
    }

    // canPan lets pan be recognised only while zoomed above 1x; pinch zoom is always accepted.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .transformable(state = state, canPan = { scale.floatValue > 1f })
            .pointerInput(Unit) {
                // pointerInput is keyed on Unit, so the detector starts once and reads the mutable
                // states each time a tap happens.
                detectTapGestures(
                    onDoubleTap = {
                        if (scale.floatValue > 1.5f) {
                            scale.floatValue = 1f
                            offset.value = Offset.Zero
                        } else {
                            scale.floatValue = 2.5f
                            offset.value = Offset.Zero
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The request is rebuilt on each recomposition of this box, with a crossfade when the
        // image appears.
        val model = ImageRequest.Builder(context)
            .data(imageUrl)
            .crossfade(true)
            .build()
        // Zoom and pan are applied as a graphics layer on the drawn image, so the layout size
        // stays the same while the picture is scaled and shifted.
        AsyncImage(
            model = model,
            contentDescription = stringResource(R.string.ds_lightbox_image_description),
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = animatedScale
                    scaleY = animatedScale
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            onState = { state ->
                isLoading.value = state is AsyncImagePainter.State.Loading
            },
            contentScale = ContentScale.Fit,
        )

        // Loading indicator overlay
        AnimatedVisibility(
            visible = isLoading.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                strokeWidth = 3.dp,
                color = Color.White,
            )
        }

        // ImageLightbox always passes false here, so this button appears only when LightboxContent
        // is used with its default.
        if (showCloseButton) {
            // Close button
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f)),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.ds_lightbox_image_description),
                    tint = Color.White,
                )
            }
        }
    }
}
