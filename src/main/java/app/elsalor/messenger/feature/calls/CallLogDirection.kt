/*
 * Direction of a logged call, stored by name in JSON records.
 */
package app.elsalor.messenger.feature.calls

enum class CallLogDirection {
    Incoming,
    Outgoing,
    /** Group call */
    Group,
}
