/*
 * Lists the outcomes of an adaptation step, each carrying a lowercase string code.
 */
package app.elsalor.messenger.feature.calls

enum class AdaptationDecision(val code: String) {
    Reduced("reduced"),
    Restored("restored"),
    Unchanged("unchanged"),
}
