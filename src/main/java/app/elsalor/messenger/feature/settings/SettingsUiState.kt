/*
 * Settings screen state is one of three: loading, an error with title and message, or loaded
 * content.
 */
package app.elsalor.messenger.feature.settings

sealed interface SettingsUiState {
    data object Loading : SettingsUiState
    data class Error(val title: String, val message: String) : SettingsUiState
    data class Content(val model: SettingsUiModel) : SettingsUiState
}
