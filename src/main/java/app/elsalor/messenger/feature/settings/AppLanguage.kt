/*
 * Lists the languages the app can be set to, each with its stored code, string resources for its
 * names, region and search tokens, and a flag emoji; fromCode turns a stored code back into an
 * entry.
 */
package app.elsalor.messenger.feature.settings

import androidx.annotation.StringRes

enum class AppLanguage(
    val code: String,
    @StringRes val nativeNameRes: Int,
    @StringRes val englishNameRes: Int,
    @StringRes val regionRes: Int,
    @StringRes val searchTokensRes: Int,
    val emoji: String,
) {
    System(
        "system",
        R.string.language_system_native_name,
        R.string.language_system_english_name,
        R.string.language_system_region,
        R.string.language_system_search_tokens,
        "🌐",
    ),
    English(
        "en",
        R.string.language_english_native_name,
        R.string.language_english_english_name,
        R.string.language_english_region,
        R.string.language_english_search_tokens,
        "🇺🇸",
    ),
    Russian(
        "ru",
        R.string.language_russian_native_name,
        R.string.language_russian_english_name,
        R.string.language_russian_region,
        R.string.language_russian_search_tokens,
        "🇷🇺",
    );

    companion object {
        /**
         * The match is exact and case-sensitive, so null or an unknown code such as "EN" gives
         * System.
         */
        fun fromCode(code: String?): AppLanguage = values().firstOrNull { it.code == code } ?: System
    }
}
