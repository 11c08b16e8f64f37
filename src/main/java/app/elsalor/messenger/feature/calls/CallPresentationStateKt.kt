/*
 * Accepts an action only when its session id matches a non-null active session.
 */
@file:JvmName("CallPresentationStateKt")

package app.elsalor.messenger.feature.calls

internal fun acceptsCallAction(activeSessionId: String?, requestedSessionId: String?) = activeSessionId != null && activeSessionId == requestedSessionId
