/*
 * Stores the chosen app language in private preferences and applies it to a context. The wrap
 * method reads the stored choice, resolves it to a locale, sets the process defaults and returns a
 * context built with that locale.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

internal object LanguagePreferences {
    private const val PREFS_NAME = "elsalor_language"
    private const val KEY_LANGUAGE = "language"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * When nothing has been stored yet, the System code is passed to fromCode.
     */
    fun language(context: Context): AppLanguage =
        AppLanguage.fromCode(prefs(context).getString(KEY_LANGUAGE, AppLanguage.System.code))

    fun setLanguage(context: Context, language: AppLanguage) {
        // commit writes synchronously and blocks the caller until the value is saved.
        prefs(context).edit().putString(KEY_LANGUAGE, language.code).commit()
    }

    fun wrap(context: Context): Context {
        val language = language(context)
        // System follows the device's first locale; any other code is parsed as a BCP 47 language
        // tag.
        val locale = if (language == AppLanguage.System) systemLocale() else Locale.forLanguageTag(language.code)
        // Setting the process-wide defaults makes code that reads Locale.getDefault match the
        // wrapped resources.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)
        // The passed context is left unchanged, so callers must use the returned one.
        return context.createConfigurationContext(config)
    }

    private fun systemLocale(): Locale {
        val locales = Resources.getSystem().configuration.locales
        // If the device reports no locales, the JVM default is used.
        val locale = if (!locales.isEmpty) locales.get(0) else Locale.getDefault()
        return locale!!
    }
}
