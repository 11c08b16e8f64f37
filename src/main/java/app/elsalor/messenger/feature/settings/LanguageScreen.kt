/*
 * Shows the app languages with a search filter and applies the choice. For each language, the
 * native name, English name and search tokens are resolved from resources on every composition and
 * joined into one searchable string. The filter keeps the languages whose string contains every
 * query word. Tapping a language other than the current one stores it through LanguagePreferences
 * and recreates the hosting activity; tapping the current one does nothing.
 */
package app.elsalor.messenger.feature.settings

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar

/**
 * The app language list with a search box. Picking a language stores it and recreates the
 * activity, whose attachBaseContext wraps the new locale.
 */
@Composable
fun LanguageScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Uses plain remember, since after recreate() the new composition reads the value again from
    // the stored preference.
    var selected by remember { mutableStateOf(LanguagePreferences.language(context)) }
    // Kept with rememberSaveable, so the typed query is restored after the recreate that follows a
    // pick and after configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Query words never contain whitespace, so a match can never span two of the joined names.
    // Worked filter: a blank query splits into only empty strings, which are dropped, and all()
    // over no words is true, so every language shows. "port bra" keeps only the languages whose
    // string contains both "port" and "bra", in any case.
    val names = AppLanguage.entries.associateWith { language ->
        listOf(
            stringResource(language.nativeNameRes),
            stringResource(language.englishNameRes),
            stringResource(language.searchTokensRes),
        ).joinToString(" ")
    }
    // Every word of the query must occur in the language's names or search tokens.
    val visible = AppLanguage.entries.filter { language ->
        query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { names.getValue(language).contains(it, ignoreCase = true) }
    }
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.language_title),
            navigationIcon = { IconButton(onClick = onBack, content = LanguageScreenSingletons.backIcon) },
        )
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.language_search_placeholder)) },
                )
            }
            item {
                SettingsSectionLabel(stringResource(R.string.language_all_languages))
                SettingsTileCard {
                    // Shown in place of the rows when no language matches every word.
                    if (visible.isEmpty()) {
                        Text(stringResource(R.string.language_no_results), Modifier.padding(16.dp))
                    }
                    // Dividers go only between rows: index 0 gets none.
                    visible.forEachIndexed { index, language ->
                        if (index > 0) SettingsTileDivider(16.dp)
                        SettingsTileRow(
                            title = "${language.emoji}  ${stringResource(language.nativeNameRes)}",
                            subtitle = stringResource(language.englishNameRes) + " · " + stringResource(language.regionRes),
                            onClick = {
                                if (language != selected) {
                                    // selected changes before the recreate so the check mark moves
                                    // at once. If the context is not an Activity, the choice is
                                    // stored but no recreate happens.
                                    selected = language
                                    LanguagePreferences.setLanguage(context, language)
                                    (context as? Activity)?.recreate()
                                }
                            },
                            trailing = if (language == selected) {
                                { Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
                            } else null,
                        )
                    }
                }
            }
            // The footer item's content is supplied by LanguageScreenSingletons.
            item(content = LanguageScreenSingletons.footerHelpItem)
        }
    }
}

/** Note under the language list inviting help with translations. */
@Composable
fun LanguageFooterHelp() {
    Text(
        text = stringResource(R.string.language_help_translate),
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
