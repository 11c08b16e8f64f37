/*
 * A thin suspend wrapper that calls registerCurrentPushSession with the same environment, context
 * and session, returning when it returns and propagating its exceptions.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.model.AuthenticatedSession

/** Register the push route for the authenticated session. */
internal suspend fun observePushSession(
    environment: AppEnvironment,
    context: Context,
    session: AuthenticatedSession,
) {
    registerCurrentPushSession(environment, context, session)
}
