/*
 * Adapts this view model's selectKind into a bound callback that takes a MediaKind.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.mediacache.MediaKind
import app.elsalor.messenger.feature.settings.cache.CacheSettingsViewModel

internal fun CacheSettingsSelectKind(viewModel: CacheSettingsViewModel): (MediaKind) -> Unit =
    viewModel::selectKind
