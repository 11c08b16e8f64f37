/*
 * Suspends while registerCurrentPushSession runs, passing the environment, context and
 * authenticated session through unchanged and in the same order.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.model.AuthenticatedSession

suspend fun registerPushSession(environment: AppEnvironment, context: Context, session: AuthenticatedSession) {
  registerCurrentPushSession(environment, context, session)
}
