package app.elsalor.messenger.app.session

/** Suspend callback that ignores the value it receives. */
internal val ignoreStringEvent: suspend (String) -> Unit = {}
