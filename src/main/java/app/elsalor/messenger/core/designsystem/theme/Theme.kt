/*
 * Builds the app's Material 3 colour scheme from one of four fixed base palettes, then adjusts it
 * to the chosen accent and the device appearance settings before installing it with
 * `MaterialTheme`. The base palette is picked by the resolved variant. `readableTone` and
 * `readableOn` use the `contrast` ratio to shift accent, error and secondary text colours until
 * they reach 4.5:1 against the surfaces they sit on. When high contrast is on, a black-and-white
 * override is applied last. The observed device settings are also passed to descendants and to the
 * shared motion scheme.
 */
package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * Base palette for the Light variant; its primary and secondary families are always replaced by
 * accent-derived tones in `ElsalorTheme`.
 */
private val LightColors = lightColorScheme(
  primary = blue500,
  onPrimary = cloud050,
  primaryContainer = blue100,
  onPrimaryContainer = blue700,
  secondary = moss500,
  onSecondary = sand050,
  secondaryContainer = moss200,
  onSecondaryContainer = moss600,
  tertiary = slate700,
  onTertiary = sand050,
  tertiaryContainer = mist100,
  onTertiaryContainer = ink900,
  background = sand050,
  onBackground = ink900,
  surface = cloud100,
  onSurface = ink900,
  surfaceVariant = mist200,
  onSurfaceVariant = slate500,
  error = semanticError,
  onError = semanticOnError,
  errorContainer = semanticErrorContainer,
  onErrorContainer = semanticError,
  outline = mist300,
  outlineVariant = cloud200,
  scrim = ink900,
)

/**
 * Unlike Light, `errorContainer` and `onErrorContainer` are swapped here, so containers use the
 * strong error colour with the container tone as text.
 */
private val DarkColors = darkColorScheme(
  primary = blue400,
  onPrimary = cloud050,
  primaryContainer = blue600,
  onPrimaryContainer = cloud050,
  secondary = moss400,
  onSecondary = ink900,
  secondaryContainer = moss600,
  onSecondaryContainer = sand050,
  tertiary = mist300,
  onTertiary = ink900,
  tertiaryContainer = ink800,
  onTertiaryContainer = mist100,
  background = ink900,
  onBackground = sand050,
  surface = ink800,
  onSurface = sand050,
  surfaceVariant = ink700,
  onSurfaceVariant = slate100,
  error = semanticError,
  onError = semanticOnError,
  errorContainer = semanticError,
  onErrorContainer = semanticErrorContainer,
  outline = slate500,
  outlineVariant = ink700,
  scrim = ink900,
)

/**
 * The Night palette is built with `darkColorScheme`, but it uses literal colours for the
 * backgrounds, surfaces and outlines in place of the shared tokens.
 */
private val NightColors = darkColorScheme(
  primary = blue400,
  onPrimary = Color.White,
  primaryContainer = Color(0xFF002B5A),
  onPrimaryContainer = Color(0xFFCCE4FF),
  secondary = moss400,
  onSecondary = Color.Black,
  secondaryContainer = Color(0xFF0E2E22),
  onSecondaryContainer = moss200,
  tertiary = mist300,
  onTertiary = Color.Black,
  tertiaryContainer = Color(0xFF101010),
  onTertiaryContainer = mist100,
  background = Color(0xFF000000),
  onBackground = Color(0xFFF8FAFC),
  surface = Color(0xFF0A0A0A),
  onSurface = Color(0xFFF8FAFC),
  surfaceVariant = Color(0xFF161616),
  onSurfaceVariant = Color(0xFFB8B8B8),
  error = semanticError,
  onError = semanticOnError,
  errorContainer = semanticError,
  onErrorContainer = semanticErrorContainer,
  outline = Color(0xFF2E2E2E),
  outlineVariant = Color(0xFF1F1F1F),
  scrim = Color(0xFF000000),
)

/**
 * Sepia is a light scheme, so `isDarkFamily` is false for it and accent tones are darkened towards
 * black, as in Light.
 */
private val SepiaColors = lightColorScheme(
  primary = blue500,
  onPrimary = Color.White,
  primaryContainer = blue100,
  onPrimaryContainer = blue700,
  secondary = moss500,
  onSecondary = Color(0xFFFFF7E8),
  secondaryContainer = moss200,
  onSecondaryContainer = moss600,
  tertiary = Color(0xFF7A5230),
  onTertiary = Color(0xFFFFF7E8),
  tertiaryContainer = Color(0xFFE5D2B5),
  onTertiaryContainer = Color(0xFF3D2614),
  background = Color(0xFFF3E9D2),
  onBackground = Color(0xFF3D2E14),
  surface = Color(0xFFECDFC1),
  onSurface = Color(0xFF3D2E14),
  surfaceVariant = Color(0xFFE2D4B0),
  onSurfaceVariant = Color(0xFF7A6648),
  error = semanticError,
  onError = semanticOnError,
  errorContainer = semanticErrorContainer,
  onErrorContainer = semanticError,
  outline = Color(0xFFC9B98F),
  outlineVariant = Color(0xFFDFCFA3),
  scrim = Color(0xFF3D2E14),
)

/**
 * Computes the WCAG contrast ratio from relative luminance; the result does not depend on argument
 * order. Example: white (1.0) against black (0.0) gives 1.05 / 0.05 = 21.
 */
private fun contrast(foreground: Color, background: Color): Float {
  val first = foreground.luminance()
  val second = background.luminance()
  return (maxOf(first, second) + 0.05f) / (minOf(first, second) + 0.05f)
}

// Blends the colour towards white (dark) or black (light) until it reaches 4.5:1 on every background.
private fun readableTone(color: Color, backgrounds: List<Color>, dark: Boolean): Color {
  // Blending towards white raises contrast on dark backgrounds, and blending towards black does
  // the same on light ones.
  val opposite = if (dark) Color.White else Color.Black
  // Step 0 returns the colour unchanged if it already passes, and each later step blends 1%
  // further. Step 100 is the opposite colour itself, so the fallback below is reached only when
  // even pure white or black fails on some background.
  for (step in 0..100) {
    val candidate = lerp(color, opposite, step.toFloat() / 100f)
    if (backgrounds.all { bg -> contrast(candidate, bg) >= 4.5f }) return candidate
  }
  return opposite
}

/**
 * Keeps the preferred foreground when it reaches 4.5:1; otherwise picks whichever of white or
 * black contrasts more, with ties going to white.
 */
private fun readableOn(background: Color, preferred: Color): Color = when {
  contrast(background, preferred) >= 4.5f -> preferred
  contrast(background, Color.White) >= contrast(background, Color.Black) -> Color.White
  else -> Color.Black
}

/**
 * The app theme. Colors come from a fixed four-theme set — Light, Dark, Night (OLED
 * black), Sepia. The optional [accent] replaces the primary and secondary families
 * with a contrast-checked tone of the accent for the active theme.
 */
@Composable
fun ElsalorTheme(
  darkTheme: Boolean? = null,
  variant: ElsalorThemeVariant? = null,
  accent: ElsalorAccent = ElsalorAccent.Blue,
  content: @Composable () -> Unit,
) {
  // An explicit variant wins; otherwise `darkTheme`, or the system setting when it is null,
  // chooses between Dark and Light. Night and Sepia can only be reached through `variant`.
  val resolved = variant ?: if (darkTheme ?: isSystemInDarkTheme()) ElsalorThemeVariant.Dark else ElsalorThemeVariant.Light
  val base = when (resolved) {
    ElsalorThemeVariant.Light -> LightColors
    ElsalorThemeVariant.Dark -> DarkColors
    ElsalorThemeVariant.Night -> NightColors
    ElsalorThemeVariant.Sepia -> SepiaColors
  }
  // Decides which way tones are blended and which accent tone serves as the container.
  val isDarkFamily = resolved == ElsalorThemeVariant.Dark || resolved == ElsalorThemeVariant.Night

  // Device appearance: high contrast layers onto the active theme; reduce-motion
  // is passed on to the shared motion scheme.
  val device = DeviceAppearance.observe()

  // The accent serves as text and icon colour on all three of these surfaces, so it must reach
  // 4.5:1 on each.
  val onSurfaceBases = listOf(base.background, base.surface, base.surfaceVariant)
  val contrastSafePrimary = readableTone(accent.hex, onSurfaceBases, isDarkFamily)
  val onAccent = readableOn(contrastSafePrimary, Color.White)
  // Dark themes use the accent's `onContainer` tone as the container fill, and light themes use
  // `tint`; the text colour on that fill is the other tone of the pair.
  val containerTone = if (isDarkFamily) accent.onContainer else accent.tint
  val onAccentContainer = readableOn(containerTone, if (isDarkFamily) accent.tint else accent.onContainer)
  // Error text is checked against background and surface only, not `surfaceVariant`.
  val readableError = readableTone(base.error, listOf(base.background, base.surface), isDarkFamily)
  val readableOnSurfaceVariant = readableTone(base.onSurfaceVariant, listOf(base.surface, base.surfaceVariant), isDarkFamily)
  val readableOnError = readableOn(readableError, base.onError)
  // The error container fill is kept from the base palette, and only its text colour is corrected.
  val readableOnErrorContainer = readableOn(base.errorContainer, base.onErrorContainer)

  // Secondary mirrors primary exactly, and tertiary keeps the base palette's values.
  val tinted = base.copy(
    primary = contrastSafePrimary,
    onPrimary = onAccent,
    primaryContainer = containerTone,
    onPrimaryContainer = onAccentContainer,
    inversePrimary = if (isDarkFamily) accent.onContainer else accent.tint,
    secondary = contrastSafePrimary,
    onSecondary = onAccent,
    secondaryContainer = containerTone,
    onSecondaryContainer = onAccentContainer,
    onSurfaceVariant = readableOnSurfaceVariant,
    surfaceTint = contrastSafePrimary,
    error = readableError,
    onError = readableOnError,
    onErrorContainer = readableOnErrorContainer,
  )

  // High contrast: solid foreground on the theme background, no translucent tokens.
  val finalScheme = if (device.highContrast) {
    // Every foreground becomes pure white or black, and every container becomes the opposite;
    // background and surface keep the base palette's values.
    val fg = if (isDarkFamily) Color.White else Color.Black
    val bg = if (isDarkFamily) Color.Black else Color.White
    tinted.copy(
      primary = fg, onPrimary = bg, primaryContainer = bg, onPrimaryContainer = fg,
      secondary = fg, onSecondary = bg, secondaryContainer = bg, onSecondaryContainer = fg,
      tertiaryContainer = bg, onTertiaryContainer = fg,
      onBackground = fg, onSurface = fg, onSurfaceVariant = fg,
      error = fg, onError = bg, errorContainer = bg, onErrorContainer = fg,
      outline = fg, outlineVariant = fg,
    )
  } else tinted

  // Push the device reduce-motion setting into the shared motion scheme.
  SideEffect { ElsalorMotion.reducedMotion = device.reduceMotion }

  // Descendants read the same observed device settings through `LocalDeviceVisuals` that chose
  // this scheme.
  CompositionLocalProvider(LocalDeviceVisuals provides device) {
    MaterialTheme(
      colorScheme = finalScheme,
      shapes = elsalorShapes,
      typography = elsalorTypography,
      content = content,
    )
  }
}
