/*
 * Checks that choosing Russian in the language settings carries over to the recreated activity.
 * The test recreates the activity itself and waits for its configuration's first locale to be ru.
 * It then checks a string resource and the settings screen for Russian text. The default locale is
 * captured when the test instance is built and restored afterwards, so the change made here does
 * not reach later tests in the same process.
 */
package app.elsalor.messenger.app

import android.os.LocaleList
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsLanguageJobTest {
    init {
        SoftwareAndroidKeyStore.install()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val startLocale = Locale.getDefault()

    @After
    fun restoreLocale() {
        // The Java default and the Android LocaleList default are separate settings, so both are
        // reset.
        Locale.setDefault(startLocale)
        LocaleList.setDefault(LocaleList(startLocale))
    }

    @Test
    fun russianChosenInSettingsIsWhatTheRecreatedActivityShows() {
        compose.signUp()
        compose.openSettings(R.string.settings_section_language)
        val russian = compose.text(R.string.language_russian_native_name)
        compose.waitForText(russian)
        // Substring match, since the row's text may hold more than the native name alone.
        compose.onNodeWithText(russian, substring = true).performClick()
        // The app recreates the activity; Robolectric leaves that to the test, as the system would do it.
        compose.activityRule.scenario.recreate()
        // Polls for up to 15 seconds until the recreated activity's configuration lists Russian
        // first.
        compose.waitUntil(15_000) { compose.activity.resources.configuration.locales[0].language == "ru" }
        // The libraries' strings and the app's own (values-ru) show the new activity's texts are Russian.
        assertEquals("Включено", compose.activity.getString(R.string.state_on))
        // With no argument, openSettings stops at the settings list, whose section titles should
        // now be Russian.
        compose.openSettings()
        compose.waitForText("Язык") // R.string.settings_section_language
        compose.waitForText(russian)
    }
}
