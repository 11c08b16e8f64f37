package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * The user-pickable accent palette. Each accent carries four roles:
 *
 *  - [displayName]: stable English label.
 *  - [hex]: the primary, saturated accent.
 *  - [tint]: a soft pastel.
 *  - [onContainer]: a dark tone for text/icons on top of `tint` surfaces.
 */
enum class ElsalorAccent(
    val displayName: String,
    val hex: Color,
    val tint: Color,
    val onContainer: Color,
) {
    /**
     * These literals repeat Blue500, Blue100 and Blue700 from Color.kt. Keep both in step by hand.
     */
    Blue(
        "Blue",
        Color(0xFF007AFF),
        Color(0xFFCCE4FF),
        Color(0xFF004A99),
    ),
    Indigo(
        "Indigo",
        Color(0xFF5B5BE0),
        Color(0xFFDEDEFA),
        Color(0xFF2C2CB0),
    ),
    Violet(
        "Violet",
        Color(0xFF7B5EA7),
        Color(0xFFE8DEF7),
        Color(0xFF4B2D77),
    ),
    Pink(
        "Pink",
        Color(0xFFE0457B),
        Color(0xFFFAD6E5),
        Color(0xFFA01F50),
    ),
    /**
     * The hex and tint match Copper500 and Copper200. The onContainer differs from Copper700.
     */
    Copper(
        "Copper",
        Color(0xFFD76737),
        Color(0xFFFAD4BE),
        Color(0xFF953F12),
    ),
    /**
     * The hex is the same value as SemanticWarning.
     */
    Amber(
        "Amber",
        Color(0xFFD68A00),
        Color(0xFFFBE6B7),
        Color(0xFF8C5A00),
    ),
    Moss(
        "Moss",
        Color(0xFF4D8B74),
        Color(0xFFC8E1D3),
        Color(0xFF2A5544),
    ),
    Teal(
        "Teal",
        Color(0xFF0E8C8C),
        Color(0xFFBCE5E5),
        Color(0xFF005454),
    ),
    Graphite(
        "Graphite",
        Color(0xFF475569),
        Color(0xFFD8DFE8),
        Color(0xFF1F2937),
    ),
}
