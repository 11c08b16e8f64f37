/*
 * Lists avatar sizes, each pairing a diameter with an online-dot size and offset; neither dot
 * value shrinks as avatars grow.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class ElsalorAvatarSize(
    val sizeDp: Dp,
    val onlineDotSizeDp: Dp,
    val onlineDotOffsetDp: Dp,
) {
    Small(32.dp, 8.dp, 0.dp),
    Medium(40.dp, 10.dp, 1.dp),
    Large(56.dp, 12.dp, 2.dp),
    XLarge(96.dp, 16.dp, 2.dp),
    XXLarge(112.dp, 18.dp, 3.dp),
}
