package app.elsalor.messenger.feature.settings

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.ContactImportReport
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// This excerpt of the AddressBookScreen.kt file holds part of its top-level declarations: the country
// picker dropdown, the contact import and discovery switch rows, and the import report rows.
// Members used here, declared in other parts:
//   private fun isCountryMenuExpanded(expanded: MutableState<Boolean>): Boolean
//   private fun setCountryMenuExpanded(expanded: MutableState<Boolean>, value: Boolean)
//   private fun setSelectedCountry(selected: MutableState<String>, country: String)
//   fun isImportRunning(running: MutableState<Boolean>): Boolean
//   fun runContactImport(scope: CoroutineScope, running: MutableState<Boolean>, completed: MutableState<Boolean>, action: suspend () -> Unit)

// Work run when automatic import gets switched off.
private fun contactImportAction(
    importer: suspend (AddressBookState, Boolean, Boolean) -> Unit,
    settings: AddressBookState,
    discoveryRunning: MutableState<Boolean>,
): suspend () -> Unit = {
    importer(settings, false, discoveryRunning.value)
}

private fun expandCountryMenu(expanded: MutableState<Boolean>) {
    setCountryMenuExpanded(expanded, true)
}

private fun collapseCountryMenu(expanded: MutableState<Boolean>) {
    setCountryMenuExpanded(expanded, false)
}

private fun selectCountry(
    country: String,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
    setSelectedCountry(selected, country)
    // Choosing a country stores it and closes the menu in one step.
    setCountryMenuExpanded(expanded, false)
}

@Composable
private fun ColumnScope.CountryMenuItems(
    expanded: MutableState<Boolean>,
    selected: MutableState<String>,
) {
    // Menu items are composed only while the menu is open.
    if (isCountryMenuExpanded(expanded)) {
        // Locale("", code) is a country-only locale, so the list is sorted by country name in the
        // device's language, not by ISO code.
        Locale.getISOCountries().sortedBy { Locale("", it).displayCountry }.forEach { country ->
            val onClick = remember(selected, country) {
                { selectCountry(country, selected, expanded) }
            }
            DropdownMenuItem(
                text = { Text(Locale("", country).displayCountry) },
                onClick = onClick,
            )
        }
    }
}

private fun LazyListScope.ImportSettingsItem(
    settings: AddressBookState,
    scope: CoroutineScope,
    importer: suspend (AddressBookState, Boolean, Boolean) -> Unit,
    discoveryRunning: MutableState<Boolean>,
    permitted: Boolean,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    running: MutableState<Boolean>,
    completed: MutableState<Boolean>,
) {
    item {
        SettingsTileCard {
            // The switch shows the stored autoImport value, not the tap, and accepts input only
            // with consent, permission and no import running.
            SettingsTileRow(
                title = stringResource(R.string.contacts_auto),
                trailing = {
                    val autoImport = settings.autoImport
                    val onCheckedChange = remember(
                        scope,
                        importer,
                        settings,
                        discoveryRunning,
                        permitted,
                        launcher,
                    ) {
                        { checked: Boolean ->
                            if (!checked) {
                                // Turning the switch off passes false as the auto-import flag and
                                // the current discovery state to the importer, through
                                // runContactImport so that running and completed track the work.
                                runContactImport(
                                    scope,
                                    running,
                                    completed,
                                    contactImportAction(
                                        importer = importer,
                                        settings = settings,
                                        discoveryRunning = discoveryRunning,
                                    ),
                                )
                            } else if (permitted) {
                                // Turning it on does not change the setting here; it only asks for
                                // READ_CONTACTS, and the launcher's result callback decides what
                                // follows.
                                launcher.launch(Manifest.permission.READ_CONTACTS)
                            }
                        }
                    }
                    Switch(
                        checked = autoImport,
                        onCheckedChange = onCheckedChange,
                        enabled = settings.consent && permitted && !isImportRunning(running),
                    )
                },
            )
        }
    }
}

private fun LazyListScope.DiscoverySettingsItem(
    discoveryOn: Boolean,
    onDiscoveryToggle: (Boolean) -> Unit,
    settings: AddressBookState,
    discoveryRunning: MutableState<Boolean>,
) {
    item {
        SettingsTileCard {
            // Discovery cannot be toggled while discovery is running or a sync is in progress.
            SettingsTileRow(
                title = stringResource(R.string.contacts_discovery),
                trailing = {
                    Switch(
                        checked = discoveryOn,
                        onCheckedChange = onDiscoveryToggle,
                        enabled = !isImportRunning(discoveryRunning) && !settings.syncing,
                    )
                },
            )
        }
    }
}

private fun LazyListScope.ImportReportItem(report: ContactImportReport, existing: Int) {
    item {
        SettingsTileCard {
            // New contacts are all imported cards minus the existing ones, e.g. 12 cards with 5
            // existing shows 7.
            SettingsTileRow(title = stringResource(R.string.contacts_new), value = (report.cards.size - existing).toString())
            SettingsTileRow(title = stringResource(R.string.contacts_existing), value = existing.toString())
            SettingsTileRow(title = stringResource(R.string.contacts_invalid), value = report.errors.toString())
        }
    }
}
