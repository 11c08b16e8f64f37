package app.elsalor.messenger.feature.calls

private const val TAG = "ProximitySensorManager"

/**
 * Wake-lock tag shown by system diagnostics; keep it stable for tracing.
 */
private const val WAKE_LOCK_TAG = "elsalor:call-proximity"
