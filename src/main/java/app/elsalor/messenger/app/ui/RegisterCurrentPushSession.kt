package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.feature.push.PushPreferences
import app.elsalor.messenger.feature.push.PushRegistrar

/**
 * Makes [session] the account whose pushes this device accepts and registers the device's FCM
 * token for it with the server.
 */
internal suspend fun registerCurrentPushSession(
    environment: AppEnvironment,
    context: Context,
    session: AuthenticatedSession,
) {
    if (!environment.enablePush) return
    if (!PushPreferences.activateSession(context, session.user.id, session.token, environment.apiBaseUrl)) return
    PushRegistrar.ensureRegistered(
        context = context,
        apiBaseUrl = environment.apiBaseUrl,
        authToken = session.token,
        appVersion = BuildConfig.VERSION_NAME,
        userId = session.user.id,
    )
}
