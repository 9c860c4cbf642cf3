package dev.translator

// The WebSocket's state as the screen shows it.
enum class Connection {
    IDLE,
    CONNECTING,
    OPEN,
    RECONNECTING,
    CLOSED,
}
