package io.devconsole.socket

/** Read-only view of recorded WebSocket traffic, oldest first. */
public interface SocketStore {
    public fun events(): List<SocketEvent>
}
