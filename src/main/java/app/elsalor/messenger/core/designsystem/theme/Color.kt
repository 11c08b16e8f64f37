package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.ui.graphics.Color

// ─── Ink — the deep-navy neutral scale ───────────────────────────────────────
val Ink900 = Color(0xFF0F172A)
val Ink800 = Color(0xFF1E293B)
val Ink700 = Color(0xFF2D3A4F)

// ─── Slate — mid neutrals ────────────────────────────────────────────────────
val Slate700 = Color(0xFF334155)
val Slate500 = Color(0xFF64748B)
val Slate300 = Color(0xFF94A3B8)
val Slate100 = Color(0xFFCBD5E1)

// ─── Sand — warm light surfaces ─────────────────────────────────────────────
val Sand050 = Color(0xFFFAF7F2)
val Sand100 = Color(0xFFF5F0E8)
val Sand200 = Color(0xFFEDE5D4)

// ─── Cloud — cool light surfaces ────────────────────────────────────────────
val Cloud050 = Color(0xFFF8FAFC)
val Cloud100 = Color(0xFFF1F5F9)   // incoming bubble light
val Cloud200 = Color(0xFFE2E8F0)

// ─── Copper — earthy orange-brown ────────────────────────────────────────────
val Copper200 = Color(0xFFFAD4BE)  // soft copper surface
val Copper300 = Color(0xFFF4AF8C)
val Copper400 = Color(0xFFE88560)
/**
 * Copper500 and Copper200 equal ElsalorAccent.Copper's hex and tint. That accent's onContainer is
 * its own value, not Copper700.
 */
val Copper500 = Color(0xFFD76737)
val Copper600 = Color(0xFFBF5829)  // deep copper
val Copper700 = Color(0xFF9F4824)

// ─── Blue — a calm action blue ───────────────────────────────────────────────
val Blue100 = Color(0xFFCCE4FF)  // soft blue surface
val Blue200 = Color(0xFF99C9FF)
val Blue400 = Color(0xFF3395FF)
/**
 * Blue100, Blue500 and Blue700 hold the same values as ElsalorAccent.Blue, but as separate literals.
 * Editing one side leaves the other unchanged.
 */
val Blue500 = Color(0xFF007AFF)  // outgoing bubble light
val Blue600 = Color(0xFF0062CC)  // outgoing bubble dark
val Blue700 = Color(0xFF004A99)

// ─── Moss — muted green support tone ─────────────────────────────────────────
val Moss200 = Color(0xFFBFD8CC)  // soft moss surface
val Moss400 = Color(0xFF6FA993)
val Moss500 = Color(0xFF4D8B74)
val Moss600 = Color(0xFF3A6E5B)

// ─── Mist — muted disabled / placeholder ────────────────────────────────────
val Mist100 = Color(0xFFEBF0F5)  // generic muted surface
val Mist200 = Color(0xFFD9E3EC)
val Mist300 = Color(0xFFC7D2DE)
val Mist500 = Color(0xFF8EA3B4)

// ─── Semantic utility ────────────────────────────────────────────────────────
val SemanticError = Color(0xFFCF3C3C)
val SemanticErrorContainer = Color(0xFFFAD4D4)  // warm error container
/**
 * This has the same value as Sand050 but is written as its own literal. It does not follow edits
 * to Sand050.
 */
val SemanticOnError = Color(0xFFFAF7F2)         // warm ivory on error
val SemanticSuccess = Color(0xFF2E7D5E)
/**
 * This is the same value as ElsalorAccent.Amber.hex, held as a separate literal.
 */
val SemanticWarning = Color(0xFFD68A00)

// ─── Bubble roles (light) — a blue outgoing, a cool cloud grey incoming ──
val BubbleOutgoing = Blue500
val BubbleOnOutgoing = Color(0xFFFFFFFF)
val BubbleIncoming = Cloud100           // soft, cool grey — easy on the eyes
val BubbleOnIncoming = Ink900

// ─── Bubble roles (dark) — a deeper blue outgoing, a dark navy incoming ────────
val BubbleOutgoingDark = Blue600
val BubbleOnOutgoingDark = Color(0xFFFFFFFF)
val BubbleIncomingDark = Ink800
/**
 * Sand050 on Ink800 gives light text on the dark incoming bubble. BubbleOnIncoming uses Ink900 for
 * the light theme.
 */
val BubbleOnIncomingDark = Sand050      // warm ivory on dark navy — not harsh white

/**
 * Muted avatar palette. One tone per deterministic-hash slot.
 */
val AvatarPalette: List<Color> = listOf(
    BubbleOutgoing,   // brand blue
    Moss500,              // moss
    Slate700,             // graphite
    Copper600,            // terracotta
    Moss600,             // green
    Color(0xFF5B6D8A),    // slate blue
    Color(0xFF7B5EA7),    // violet
    Color(0xFF4A7B9D),    // steel blue
)
