/*
 * Checks that theme and text-size choices take effect without restarting the activity, and that
 * the About screen shows its open-source notice. fontScaleOf reads the font scale from a text
 * node's laid-out text, so the title's scale is taken before and after large text is chosen. The
 * stored choices are also read back through AppearancePreferences. A back press returns to the
 * settings list before About is opened.
 */
package app.elsalor.messenger.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import app.elsalor.messenger.feature.settings.AppearancePreferences
import app.elsalor.messenger.feature.settings.AppearanceTextSize
import app.elsalor.messenger.feature.settings.AppearanceThemeMode
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAppearanceJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun fontScaleOf(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // Invokes the node's GetTextLayoutResult semantics action, which adds the layout to the
        // list; single() fails unless exactly one result comes back.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.single().layoutInput.density.fontScale
    }

    @Test
    fun appearanceAppliesAtOnceAndAboutListsTheLicences() {
        compose.signUp()
        compose.openSettings(R.string.settings_section_appearance)
        val title = compose.text(R.string.appearance_title)
        compose.waitForText(title)
        // Baseline scale before any change, so the later check is relative to whatever default the
        // test device has.
        val normal = fontScaleOf(title)
        // The theme tiles come in the order System, Light, Dark…; each label sits under its tile.
        compose.onNodeWithText(compose.text(R.string.appearance_theme_dark)).onParent().onChildren().filter(hasClickAction())[2].performScrollTo().performClick()
        compose.onNodeWithText(compose.text(R.string.appearance_text_large)).performClick()
        compose.waitForIdle()
        assertEquals(AppearanceThemeMode.Dark to AppearanceTextSize.Large, AppearancePreferences.themeMode(compose.activity) to AppearancePreferences.textSize(compose.activity))
        // The new scale must equal the baseline times the Large factor, within 0.001; for
        // instance, a baseline of 1.0 with a factor of 1.3 would require 1.3.
        assertEquals(normal * AppearanceTextSize.Large.scale, fontScaleOf(title), 0.001f)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.openSettings(R.string.settings_section_about)
        compose.waitForText("Elsalor for Android uses the following open-source software.")
    }
}
