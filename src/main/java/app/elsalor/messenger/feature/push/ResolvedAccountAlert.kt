package app.elsalor.messenger.feature.push

import app.elsalor.messenger.core.common.model.AccountAlertSnapshot

/**
 * What [AccountAlertResolver] found for a push: the session token the snapshot was read with, so
 * later steps can check the session is still the same, and the account's alert snapshot.
 */
internal data class ResolvedAccountAlert(
    val token: String,
    val snapshot: AccountAlertSnapshot,
)
