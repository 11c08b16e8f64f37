package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Centralized motion specs with reduced-motion accessibility support.
 *
 * Instead of scattering magic-number animation durations, use these named
 * specs. When reduced motion is enabled, all durations collapse to zero
 * so UI updates instantly.
 */
object ElsalorMotion {
    /** Global reduced-motion flag. */
    var reducedMotion: Boolean by mutableStateOf(false)
        /**
         * Snapshot state, so composition that reads a spec recomposes when this flips; only this
         * module can change it.
         */
        internal set

    // ── Duration tokens ───────────────────────────────────────────────────────

    object Duration {
        /**
         * Milliseconds, passed straight to tween durationMillis.
         */
        const val Short1 = 50
        const val Short2 = 100
        const val Medium1 = 200
        const val Medium2 = 300
        const val Long1 = 400
        const val Long2 = 500
    }

    // ── Easing curves ─────────────────────────────────────────────────────────

    object Easing {
        /**
         * Control points x1, y1, x2, y2. A steep start that settles late suits entering elements,
         * and the accelerate curve below suits exits.
         */
        val emphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
        val emphasizedAccelerate = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
        val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
        val standardAccelerate = CubicBezierEasing(0.3f, 0f, 1f, 1f)
        val standardDecelerate = CubicBezierEasing(0f, 0f, 0f, 1f)
    }

    // ── Named tween specs ─────────────────────────────────────────────────────

    /** Elements entering the screen. */
    fun <T> enterSpec(): TweenSpec<T> =
        tween(
            durationMillis = if (reducedMotion) 0 else Duration.Long1,
            easing = Easing.emphasizedDecelerate,
        )

    /** Elements leaving the screen. */
    fun <T> exitSpec(): TweenSpec<T> =
        tween(
            durationMillis = if (reducedMotion) 0 else Duration.Medium2,
            easing = Easing.emphasizedAccelerate,
        )

    /** State transitions and layout shifts. */
    fun <T> standardSpec(): TweenSpec<T> =
        tween(
            durationMillis = if (reducedMotion) 0 else Duration.Medium2,
            easing = Easing.standard,
        )

    /** Quick interactions. */
    fun <T> shortSpec(): TweenSpec<T> =
        tween(
            durationMillis = if (reducedMotion) 0 else Duration.Short2,
            easing = Easing.standard,
        )

    // ── Named spring specs for spatial/interactive animations ─────────────────

    /** Non-bouncy spring for larger-scale transitions. */
    fun <T> springDefault(): FiniteAnimationSpec<T> =
        if (reducedMotion) {
            // A spring has no duration to set to zero, so reduced motion swaps in snap, which
            // jumps straight to the target.
            snap<T>()
        } else {
            spring<T>(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMedium,
            )
        }

    /** Snappy spring for small UI feedback. */
    fun <T> springSnappy(): FiniteAnimationSpec<T> =
        if (reducedMotion) {
            snap<T>()
        } else {
            // A damping ratio below 1 allows a slight overshoot before settling.
            spring<T>(
                dampingRatio = 0.8f,
                stiffness = Spring.StiffnessMediumLow,
            )
        }

    /** Interactive spring for press/drag gestures. */
    fun <T> springInteractive(): FiniteAnimationSpec<T> =
        if (reducedMotion) {
            snap<T>()
        } else {
            // 400f equals Spring.StiffnessMediumLow, so this differs from springSnappy only in
            // having more bounce (0.72 vs 0.8 damping).
            spring<T>(
                dampingRatio = 0.72f,
                stiffness = 400f,
            )
        }
}
