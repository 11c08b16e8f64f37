package app.elsalor.messenger.core.designsystem.component

import android.content.Context

/**
 * Cross-composable cache for the soft-keyboard height so the emoji picker can
 * open at the keyboard's size. The height is persisted across sessions.
 */
object ElsalorKeyboardHeight {
    /**
     * Last recorded keyboard height in dp; 320 dp until a height has been
     * recorded or loaded by [prime].
     */
    @Volatile
    internal var lastHeightDp: Float = 320f

    /** Loads the persisted height, if one was stored. */
    fun prime(context: Context) {
        val stored = context.applicationContext
            .getSharedPreferences("elsalor_emoji_picker", Context.MODE_PRIVATE)
            .getFloat("keyboard_height_dp", 0f)
        // An absent key reads as 0, so only a positive stored value replaces the 320 dp fallback.
        if (stored > 0f) lastHeightDp = stored
    }

    /** Stores [dp] if it lies within 300–480 dp and differs from the current height. */
    internal fun record(context: Context, dp: Float) {
        if (dp < 300f || dp > 480f) return
        // Changes under 1 dp skip the preferences write, so 320.6 after 320 is ignored while 321.4
        // is stored.
        if (kotlin.math.abs(dp - lastHeightDp) < 1f) return
        lastHeightDp = dp
        // The field is updated first, so readers see the new height before the asynchronous apply
        // finishes.
        context.applicationContext.getSharedPreferences("elsalor_emoji_picker", Context.MODE_PRIVATE)
            .edit()
            .putFloat("keyboard_height_dp", dp)
            .apply()
    }
}
