package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Material3 shape ramp for the Elsalor messenger theme:
 *   - extraSmall (4.dp)
 *   - small (8.dp)
 *   - medium (12.dp)
 *   - large (16.dp)
 *   - extraLarge (24.dp)
 *
 * Bubbles and pills (multi-corner mixed shapes) are not in the M3 ramp and are defined below.
 */
val elsalorShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

// ─── Bubble shapes — one placement per side + a cluster position ─────────────
// These shapes carry the group flow — the corner squared toward the sender's end, with smaller
// (tighter) corners joining back-to-back bubbles into one column in Mid/Last runs.
private val big = 18.dp      // a rounded outer corner
/**
 * The tail corner is 3 dp against 18 dp for the rounded corners. Raising it toward 18 dp erases
 * the visible grouping.
 */
private val tail = 3.dp      // the flattened corner at the sender's end / in a group seam

/** Outgoing bubble corner radii by cluster [BubblePosition]; tailed at the bottom-right. */
fun bubbleShapeOutgoing(position: BubblePosition = BubblePosition.Solo): RoundedCornerShape =
    when (position) {
        // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, so only bottom-end is
        // tightened here. First matches Solo because nothing sits above it yet.
        BubblePosition.Solo, BubblePosition.First -> RoundedCornerShape(big, big, tail, big)
        // Top-end is tightened too, so the bubble joins the one above it. Last gets the same shape
        // as Mid.
        BubblePosition.Mid, BubblePosition.Last -> RoundedCornerShape(big, tail, tail, big)
    }

/** Incoming bubble corner radii by cluster [BubblePosition]; tailed at the bottom-left. */
fun bubbleShapeIncoming(position: BubblePosition = BubblePosition.Solo): RoundedCornerShape =
    when (position) {
        // Mirror of the outgoing case: only bottom-start is tightened.
        BubblePosition.Solo, BubblePosition.First -> RoundedCornerShape(big, big, big, tail)
        // Top-start and bottom-start are tightened. Corners are start/end based, so the tail side
        // flips in right-to-left layouts.
        BubblePosition.Mid, BubblePosition.Last -> RoundedCornerShape(tail, big, big, tail)
    }

// Singleton sugar (a lone bubble) — equivalent to the Solo position.
val BubbleShapeOutgoing = bubbleShapeOutgoing(BubblePosition.Solo)
/**
 * Same shape as bubbleShapeIncoming() with its default argument.
 */
val BubbleShapeIncoming = bubbleShapeIncoming(BubblePosition.Solo)

/** A neutral centered system notice (error / info) — always a pill. */
val bubbleShapeSystem: RoundedCornerShape = RoundedCornerShape(ElsalorRadius.pill)
