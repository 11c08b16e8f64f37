/*
 * Delegates consuming the search request entirely to the given shell state.
 */
package app.elsalor.messenger.app.ui

fun consumeSearchRequest(state: MainShellState) {
    state.consumeSearchRequest()
}
