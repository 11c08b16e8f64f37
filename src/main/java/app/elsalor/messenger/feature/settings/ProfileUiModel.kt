/*
 * The profile data a settings screen shows, including the end-to-end encryption key state and
 * optional callbacks for setting up encryption or creating a backup.
 */
package app.elsalor.messenger.feature.settings

internal data class ProfileUiModel(
    val displayName: String,
    val username: String,
    val avatarUrl: String,
    val bio: String,
    val email: String?,
    val phone: String,
    val quickReactionEmoji: String?,
    val authProvider: String,
    val hasKeyBackup: Boolean,
    val hasPublicKey: Boolean,
    val onSetupE2ee: (() -> Unit)? = null,
    val onCreateBackup: (() -> Unit)? = null,
)
