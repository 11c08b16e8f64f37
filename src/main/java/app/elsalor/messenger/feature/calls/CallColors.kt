/*
 * Holds the fixed colours, avatar palette and background brushes for the call screens. Text and
 * button colours are white at lower alphas over dark backgrounds. The accent colour and night mode
 * come from the current MaterialTheme, so they can only be read during composition. Each gradient
 * function takes a night flag, except the video one.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ── Основные тексты ───────────────────────────────────────────
internal val CallText    = Color.White
/**
 * Alpha falls from full to 0.55 to 0.28, giving three levels of text emphasis on the same white.
 */
internal val CallTextSub = Color.White.copy(alpha = 0.55f)
internal val CallTextDim = Color.White.copy(alpha = 0.28f)

// ── Кнопки управления ─────────────────────────────────────────
internal val CallBtnBg     = Color.White.copy(alpha = 0.10f)
internal val CallBtnBorder = Color.White.copy(alpha = 0.12f)

// ── Служебные ─────────────────────────────────────────────────
internal val CallSurfaceHi  = Color(0xFF2D3F58)

/**
 * Each tint and text pair shares one base colour; the tint is that colour at low alpha, for use
 * behind the matching text.
 */
internal val CallMossTint   = Color(0xFF4D8B74).copy(alpha = 0.22f)
internal val CallMossText   = Color(0xFF4D8B74)
internal val CallErrorTint  = Color(0xFFCF3C3C).copy(alpha = 0.20f)
internal val CallErrorText  = Color(0xFFCF3C3C)
// Зелёный для кнопки «Принять»
internal val CallAcceptGreen = Color(0xFF3DAA65)

/**
 * callAvatarColor picks entries by position, so reordering or resizing this list changes the
 * colour every name gets.
 */
private val CallAvatarPalette = listOf(
    Color(0xFF007AFF), Color(0xFF4D8B74), Color(0xFF334155), Color(0xFFBF5829),
    Color(0xFF3A6E5B), Color(0xFF5B6D8A), Color(0xFF7B5EA7), Color(0xFF4A7B9D),
)

// ── День/ночь ─────────────────────────────────────────────────
//
// Ночной режим звонка определяется по фону текущей темы приложения:
// чёрный MaterialTheme.colorScheme.background означает ночную палитру.
internal val isCallNightMode: Boolean
    /**
     * This is exact equality, so a near-black background still counts as day mode.
     */
    @Composable get() = MaterialTheme.colorScheme.background == Color.Black

// Акцент звонка берётся из MaterialTheme.colorScheme.primary,
// как и в остальном UI.
internal val callAccentColor: Color
    @Composable get() = MaterialTheme.colorScheme.primary

/**
 * The default alpha of 0.18 gives a faint wash of the theme's primary colour.
 */
@Composable
internal fun callAccentTint(alpha: Float = 0.18f): Color =
    callAccentColor.copy(alpha = alpha)

/**
 * Night defaults to false, so callers must pass isCallNightMode themselves.
 */
internal fun incomingCallGradient(night: Boolean = false): Brush =
    if (night) Brush.linearGradient(listOf(
        Color(0xFF060D1A), Color(0xFF030812), Color(0xFF000000)
    ))
    else Brush.linearGradient(listOf(
        Color(0xFF0E1F3E), Color(0xFF0A1628), Color(0xFF060E1C)
    ))

internal fun outgoingCallGradient(night: Boolean = false): Brush =
    if (night) Brush.linearGradient(listOf(
        Color(0xFF050C1C), Color(0xFF020810), Color(0xFF000000)
    ))
    else Brush.linearGradient(listOf(
        Color(0xFF0C1C3C), Color(0xFF081426), Color(0xFF050C18)
    ))

internal fun activeAudioCallGradient(night: Boolean = false): Brush =
    if (night) Brush.verticalGradient(listOf(
        Color(0xFF0E1A30), Color(0xFF050A16), Color(0xFF000000)
    ))
    else Brush.verticalGradient(listOf(
        Color(0xFF1D3668), Color(0xFF0C1732), Color(0xFF060D1C)
    ))

internal fun activeVideoCallGradient(): Brush =
    Brush.verticalGradient(listOf(Color(0xFF07101E), Color(0xFF040B16)))

internal fun screenShareCallGradient(night: Boolean = false): Brush =
    if (night) Brush.verticalGradient(listOf(
        Color(0xFF120830), Color(0xFF060312), Color(0xFF000000)
    ))
    else Brush.verticalGradient(listOf(
        Color(0xFF271155), Color(0xFF0F0826), Color(0xFF06050F)
    ))

internal fun endedCallGradient(night: Boolean = false): Brush =
    if (night) Brush.linearGradient(listOf(
        Color(0xFF080A10), Color(0xFF040608), Color(0xFF000000)
    ))
    else Brush.linearGradient(listOf(
        Color(0xFF0F1520), Color(0xFF0B1018), Color(0xFF060B12)
    ))

/**
 * The mask clears the sign bit so the remainder is never negative; for example, a hashCode of -1
 * becomes 2147483647, and 2147483647 % 8 picks index 7.
 */
internal fun callAvatarColor(name: String): Color =
    CallAvatarPalette[(name.hashCode() and 0x7FFFFFFF) % CallAvatarPalette.size]
