package io.devconsole.socket

/** One WebSocket message on connection [url]; [direction] is "sent" or "received". */
public data class SocketEvent(
    val id: String,
    val url: String,
    val direction: String,
    val payload: String,
    val timestampEpochMs: Long,
)
