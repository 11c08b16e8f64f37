package app.elsalor.messenger.data.realtime

/**
 * Estado de la conexion en tiempo real.
 */
enum class ConnectionState {
    /**
     * Order sets the ordinal values; reordering changes ordinal and compareTo results.
     */
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
}
