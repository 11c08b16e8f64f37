/*
 * Stores device-local visual choices (contrast, motion, chat color and wallpaper file name) in one
 * private preferences file and reads them back as a DeviceVisualSettings snapshot. The contrast,
 * motion and color setters write single keys asynchronously. Wallpaper changes and reset commit
 * synchronously and only then delete the replaced image under filesDir/wallpapers. observe()
 * bridges the same preferences into Compose state by re-reading the whole snapshot on any change.
 */
package app.elsalor.messenger.core.designsystem.theme

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import java.io.File

object DeviceAppearance {
    @SuppressLint("UseKtx")
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("elsalor_visuals", Context.MODE_PRIVATE)

    fun read(context: Context): DeviceVisualSettings {
        val prefs = prefs(context)
        val high = prefs.getBoolean("contrast", false)
        val reduce = prefs.getBoolean("motion", false)
        // An unset color is an absent key rather than zero, so contains() tells "no color" apart
        // from a stored 0.
        val color = if (prefs.contains("color")) prefs.getLong("color", 0L) else null
        val wallpaper = prefs.getString("wallpaper", null)?.takeIf {
            // A stored name whose file no longer exists reads as no wallpaper.
            File(File(context.filesDir, "wallpapers"), it).isFile
        }
        return DeviceVisualSettings(high, reduce, color, wallpaper)
    }

    @Suppress("CommitPrefEdits")
    fun contrast(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("contrast", enabled).apply()
    }

    @Suppress("CommitPrefEdits")
    fun motion(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("motion", enabled).apply()
    }

    @Suppress("CommitPrefEdits")
    fun color(context: Context, argb: Long?) {
        val editor = prefs(context).edit()
        // Passing null removes the key, so read() yields a null color.
        if (argb == null) editor.remove("color") else editor.putLong("color", argb)
        editor.apply()
    }

    fun wallpaperFile(context: Context, settings: DeviceVisualSettings): File? =
        settings.wallpaper?.let { File(File(context.filesDir, "wallpapers"), it) }

    @SuppressLint("ApplySharedPref")
    fun setWallpaper(context: Context, file: File?) {
        // Only files directly inside the wallpapers directory are accepted, compared by canonical
        // path; any other file throws IllegalArgumentException.
        require(file == null || file.parentFile?.canonicalFile == File(context.filesDir, "wallpapers").canonicalFile)
        val previous = wallpaperFile(context, read(context))
        // Commit the reference before deleting the replaced wallpaper.
        check(prefs(context).edit().putString("wallpaper", file?.name).commit())
        // Re-selecting the same name keeps the file; otherwise the old image is removed.
        if (previous?.name != file?.name) previous?.delete()
    }

    @SuppressLint("ApplySharedPref")
    fun reset(context: Context) {
        val previous = wallpaperFile(context, read(context))
        // Contrast and motion keys are left untouched by reset.
        check(prefs(context).edit().remove("wallpaper").remove("color").commit())
        previous?.delete()
    }

    /** Reactively observes device-local visual changes in the composition. */
    @Composable
    fun observe(): DeviceVisualSettings {
        val context = LocalContext.current.applicationContext
        // Keyed on the application context so the state survives recomposition.
        val state = remember(context) { mutableStateOf(read(context)) }
        DisposableEffect(context) {
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> state.value = read(context) }
            val prefs = prefs(context)
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // Covers a deletion/write that happened after initial composition.
            state.value = read(context)
            onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        return state.value
    }
}
