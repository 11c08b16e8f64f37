/*
 * Draws a floating, pill-shaped bottom navigation bar in Jetpack Compose. ElsalorBottomNav reads
 * the theme colors once and lays out a row with one NavTab per item. The selected tab takes the
 * leftover row width through weight and shows its label, while the other tabs stay fixed-width
 * icons. NavTab holds each tab's animation state: press scale, icon bounce, badge pop-in, and
 * background and tint fades. Selection and badge counts come in from the caller, and a tap goes
 * back out as the tapped tab's index through onItemSelected.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Corner radius of the floating pill. */
private val PillRadius = 22.dp

/** Corner radius of each tab. */
private val TabRadius = 16.dp

/** Height of every tab. */
private val TabHeight = 44.dp

/** Fixed width of unselected tabs. */
private val InactiveTabWidth = 48.dp

/**
 * Used for the icon in both states; the badge anchors to the top-end corner of the box that wraps
 * this icon.
 */
private val IconSize = 20.dp

// Standard easing for color changes and settling motions
private val MotionStandard: Easing = FastOutSlowInEasing
// Decelerate easing for entrances (badge reveal, icon landing, label reveal)
private val MotionDecelerate: Easing = LinearOutSlowInEasing

/**
 * Floating pill bottom navigation.
 *
 * The selected tab grows into a filled pill that reveals its label; the other
 * tabs stay as compact icons. A small badge sits at the top-right of an icon
 * when its count is positive. Unselected tabs use the muted onSurfaceVariant
 * tint so the selected pill stands out.
 */
@Composable
fun ElsalorBottomNav(
  items: List<ElsalorNavItem>,
  selectedIndex: Int,
  onItemSelected: (Int) -> Unit,
  modifier: Modifier = Modifier,
  badges: List<Int>? = null,
) {
  // A background luminance under 0.5 counts as a dark theme, so a black background (luminance 0)
  // gets the surface color as pill fill and a white one gets pure white.
  val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
  val pillFill = if (isDark) MaterialTheme.colorScheme.surface else Color.White
  val outline = MaterialTheme.colorScheme.outlineVariant
  val colorPrimaryContainer = MaterialTheme.colorScheme.primaryContainer
  val colorPrimary = MaterialTheme.colorScheme.primary
  val colorOnSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
  // The badge uses the same primary color as the selected tab's content.
  val badgeBg = MaterialTheme.colorScheme.primary

  Box(
    modifier = modifier
      .fillMaxWidth()
      .navigationBarsPadding()
      .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 12.dp),
  ) {
    // The fill is also passed as badgeOffBorder, so an unselected tab's badge ring matches the
    // pill behind it and reads as a cut-out.
    val fill = pillFill
    val borderColor = outline

    Surface(
      shape = RoundedCornerShape(PillRadius),
      color = fill,
      border = BorderStroke(1.dp, borderColor),
      shadowElevation = 1.dp,
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A selectedIndex that matches no index, such as -1, leaves every tab unselected, 48.dp
        // wide and without weight.
        items.forEachIndexed { index, item ->
          val selected = index == selectedIndex
          // A null or short badges list yields 0 for the missing entries; with 4 items and 2
          // counts, tabs 2 and 3 show no badge.
          val badge = badges?.getOrNull(index) ?: 0
          // Only the selected tab gets weight, so it absorbs the width left after the fixed 48.dp
          // tabs and the 4.dp gaps.
          val itemModifier = if (selected) Modifier.weight(1f) else Modifier
          NavTab(
            item = item,
            selected = selected,
            badge = badge,
            activeTabColor = colorPrimaryContainer,
            activeContentColor = colorPrimary,
            inactiveContentColor = colorOnSurfaceVariant,
            badgeBg = badgeBg,
            badgeOffBorder = fill,
            modifier = itemModifier,
            onClick = { onItemSelected(index) },
          )
        }
      }
    }
  }
}

/**
 * Renders one tab from colors resolved by the parent; its remembered animation state belongs to
 * this tab's slot in the row.
 */
@Composable
private fun NavTab(
  item: ElsalorNavItem,
  selected: Boolean,
  badge: Int,
  activeTabColor: Color,
  activeContentColor: Color,
  inactiveContentColor: Color,
  badgeBg: Color,
  badgeOffBorder: Color,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  // The same source feeds both clickable and the pressed state, so the scale follows the real
  // touch; with indication off, the scale is the only press feedback.
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  // Scale is visual only: at 0.96 a 44.dp tab draws at about 42.2.dp but keeps its layout size.
  val pressScale by animateFloatAsState(
    targetValue = if (isPressed) 0.96f else 1f,
    animationSpec = tween(durationMillis = 80),
    label = "pressScale",
  )

  // When this tab becomes selected, its icon overshoots past rest,
  // dips slightly below it, then settles.
  val iconBounce = remember { Animatable(1f) }
  // Keyed on selected, so the effect restarts only when selection flips, and a restart cancels a
  // running bounce; the full sequence lasts 140 + 100 + 120 = 360 ms.
  LaunchedEffect(selected) {
    if (selected) {
      // Starting from rest keeps a bounce that was cut short from carrying its scale into the new
      // run.
      iconBounce.snapTo(1f)
      iconBounce.animateTo(
        targetValue = 1.10f,
        animationSpec = tween(durationMillis = 140, easing = MotionDecelerate),
      )
      iconBounce.animateTo(
        targetValue = 0.97f,
        animationSpec = tween(durationMillis = 100, easing = MotionStandard),
      )
      iconBounce.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 120, easing = MotionStandard),
      )
    } else {
      // On deselection the icon returns to full size at once, even if a bounce was interrupted.
      iconBounce.snapTo(1f)
    }
  }

  // Badge appearing: scale in past the target then settle.
  val badgeScale = remember { Animatable(if (badge > 0) 0f else 1f) }
  // Keyed on badge > 0 rather than the count, so a change from 3 to 5 does not replay the pop;
  // only a change from none to some does. The scale snaps to 0.3, overshoots to 1.15 and settles
  // at 1 over 360 ms.
  LaunchedEffect(badge > 0) {
    if (badge > 0) {
      badgeScale.snapTo(0.3f)
      badgeScale.animateTo(1.15f, animationSpec = tween(220, easing = MotionDecelerate))
      badgeScale.animateTo(1f, animationSpec = tween(140, easing = MotionStandard))
    } else {
      badgeScale.snapTo(0f)
    }
  }

  // Unselected tabs are transparent so the pill fill shows through; this fade takes 280 ms against
  // 220 ms for the tint.
  val tabBg by animateColorAsState(
    targetValue = if (selected) activeTabColor else Color.Transparent,
    // Color flip for the selection indicator.
    animationSpec = tween(durationMillis = 280, easing = MotionStandard),
    label = "navTabBg",
  )

  // Width is fixed only when unselected, because the selected width comes from weight. Scaling
  // before clip and background shrinks the whole tab, and the clip limits the touch area to the
  // rounded shape.
  Box(
    modifier = modifier
      .then(if (!selected) Modifier.width(InactiveTabWidth) else Modifier)
      .height(TabHeight)
      .scale(pressScale)
      .clip(RoundedCornerShape(TabRadius))
      .background(tabBg)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
      ),
    contentAlignment = Alignment.Center,
  ) {
    // The padding only gives the label room inside the selected pill; an unselected icon just
    // centers in its 48.dp box.
    Row(
      modifier = if (selected) Modifier.padding(horizontal = 16.dp) else Modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      val tint by animateColorAsState(
        targetValue = if (selected) activeContentColor else inactiveContentColor,
        // Color emphasis on selection.
        animationSpec = tween(durationMillis = 220, easing = MotionStandard),
        label = "navTabTint",
      )

      // Scaling this box moves the icon and its badge together, so the badge rides the selection
      // bounce.
      Box(
        modifier = Modifier.scale(iconBounce.value),
        contentAlignment = Alignment.TopStart,
      ) {
        // The icon swap is immediate; only the tint animates.
        Icon(
          imageVector = if (selected) item.selectedIcon else item.icon,
          contentDescription = item.contentDescription,
          modifier = Modifier.size(IconSize),
          tint = tint,
        )
        // Counts of 0 or below draw no badge, and counts over 99 read "99+", so 150 shows as
        // "99+".
        if (badge > 0) {
          // The badge sits 6.dp right and 4.dp up from the icon's top-end corner. Its ring takes
          // the color behind it: the active tab color when selected, the pill fill otherwise.
          Box(
            modifier = Modifier
              .align(Alignment.TopEnd)
              .offset(x = 6.dp, y = (-4).dp)
              .scale(badgeScale.value)
              .size(16.dp)
              .clip(CircleShape)
              .background(badgeBg)
              .border(1.5.dp, if (selected) activeTabColor else badgeOffBorder, CircleShape),
            contentAlignment = Alignment.Center,
          ) {
            // Pin lineHeight to fontSize and drop font padding so the digits
            // stay centered inside the 16.dp circle.
            Text(
              text = if (badge > 99) "99+" else badge.toString(),
              color = Color.White,
              fontSize = 9.sp,
              fontWeight = FontWeight.Bold,
              lineHeight = 9.sp,
              maxLines = 1,
              style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                  alignment = LineHeightStyle.Alignment.Center,
                  trim = LineHeightStyle.Trim.Both,
                ),
              ),
            )
          }
        }
      }

      // The label fades in while sliding from a third of its width to the left, so a 90 px label
      // starts at -30 px. The 1 ms exit keeps it from lingering while the tab snaps back to its
      // fixed width.
      AnimatedVisibility(
        visible = selected,
        enter = fadeIn(tween(durationMillis = 260, easing = MotionDecelerate)) +
          slideInHorizontally(
            animationSpec = tween(durationMillis = 260, easing = MotionDecelerate),
            initialOffsetX = { full -> -full / 3 },
          ),
        exit = fadeOut(tween(durationMillis = 1)),
      ) {
        // A long label is cut at the pill edge with no ellipsis.
        Text(
          text = item.label,
          color = activeContentColor,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          overflow = TextOverflow.Clip,
          maxLines = 1,
        )
      }
    }
  }
}
