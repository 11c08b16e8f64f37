package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.ui.graphics.Color

// ─── Ink — the deep-navy neutral scale ───────────────────────────────────────
val ink900 = Color(0xFF0F172A)
val ink800 = Color(0xFF1E293B)
val ink700 = Color(0xFF2D3A4F)

// ─── Slate — mid neutrals ────────────────────────────────────────────────────
val slate700 = Color(0xFF334155)
val slate500 = Color(0xFF64748B)
val slate300 = Color(0xFF94A3B8)
val slate100 = Color(0xFFCBD5E1)

// ─── Sand — warm light surfaces ─────────────────────────────────────────────
val sand050 = Color(0xFFFAF7F2)
val sand100 = Color(0xFFF5F0E8)
val sand200 = Color(0xFFEDE5D4)

// ─── Cloud — cool light surfaces ────────────────────────────────────────────
val cloud050 = Color(0xFFF8FAFC)
val cloud100 = Color(0xFFF1F5F9)   // incoming bubble light
val cloud200 = Color(0xFFE2E8F0)

// ─── Copper — earthy orange-brown ────────────────────────────────────────────
val copper200 = Color(0xFFFAD4BE)  // soft copper surface
val copper300 = Color(0xFFF4AF8C)
val copper400 = Color(0xFFE88560)
/**
 * copper500 and copper200 equal ElsalorAccent.Copper's hex and tint. That accent's onContainer is
 * its own value, not copper700.
 */
val copper500 = Color(0xFFD76737)
val copper600 = Color(0xFFBF5829)  // deep copper
val copper700 = Color(0xFF9F4824)

// ─── Blue — a calm action blue ───────────────────────────────────────────────
val blue100 = Color(0xFFCCE4FF)  // soft blue surface
val blue200 = Color(0xFF99C9FF)
val blue400 = Color(0xFF3395FF)
/**
 * blue100, blue500 and blue700 hold the same values as ElsalorAccent.Blue, but as separate literals.
 * Editing one side leaves the other unchanged.
 */
val blue500 = Color(0xFF007AFF)  // outgoing bubble light
val blue600 = Color(0xFF0062CC)  // outgoing bubble dark
val blue700 = Color(0xFF004A99)

// ─── Moss — muted green support tone ─────────────────────────────────────────
val moss200 = Color(0xFFBFD8CC)  // soft moss surface
val moss400 = Color(0xFF6FA993)
val moss500 = Color(0xFF4D8B74)
val moss600 = Color(0xFF3A6E5B)

// ─── Mist — muted disabled / placeholder ────────────────────────────────────
val mist100 = Color(0xFFEBF0F5)  // generic muted surface
val mist200 = Color(0xFFD9E3EC)
val mist300 = Color(0xFFC7D2DE)
val mist500 = Color(0xFF8EA3B4)

// ─── Semantic utility ────────────────────────────────────────────────────────
val semanticError = Color(0xFFCF3C3C)
val semanticErrorContainer = Color(0xFFFAD4D4)  // warm error container
/**
 * This has the same value as sand050 but is written as its own literal. It does not follow edits
 * to sand050.
 */
val semanticOnError = Color(0xFFFAF7F2)         // warm ivory on error
val semanticSuccess = Color(0xFF2E7D5E)
/**
 * This is the same value as ElsalorAccent.Amber.hex, held as a separate literal.
 */
val semanticWarning = Color(0xFFD68A00)

// ─── Bubble roles (light) — a blue outgoing, a cool cloud grey incoming ──
val bubbleOutgoing = blue500
val bubbleOnOutgoing = Color(0xFFFFFFFF)
val bubbleIncoming = cloud100           // soft, cool grey — easy on the eyes
val bubbleOnIncoming = ink900

// ─── Bubble roles (dark) — a deeper blue outgoing, a dark navy incoming ────────
val bubbleOutgoingDark = blue600
val bubbleOnOutgoingDark = Color(0xFFFFFFFF)
val bubbleIncomingDark = ink800
/**
 * sand050 on ink800 gives light text on the dark incoming bubble. bubbleOnIncoming uses ink900 for
 * the light theme.
 */
val bubbleOnIncomingDark = sand050      // warm ivory on dark navy — not harsh white

/**
 * Muted avatar palette. One tone per deterministic-hash slot.
 */
val avatarPalette: List<Color> = listOf(
    bubbleOutgoing,   // brand blue
    moss500,              // moss
    slate700,             // graphite
    copper600,            // terracotta
    moss600,             // green
    Color(0xFF5B6D8A),    // slate blue
    Color(0xFF7B5EA7),    // violet
    Color(0xFF4A7B9D),    // steel blue
)
