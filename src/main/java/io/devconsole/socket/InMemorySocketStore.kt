/*
 * Keeps socket events in a bounded first-in, first-out buffer. record appends and evicts the
 * oldest beyond capacity, and events copies the buffer under the same lock.
 */
package io.devconsole.socket

/** Thread-safe socket store keeping the newest [capacity] events. */
public class InMemorySocketStore(private val capacity: Int = 1000) : SocketStore {
    private val buffer = ArrayDeque<SocketEvent>()

    @Synchronized
    override fun events(): List<SocketEvent> = buffer.toList()

    @Synchronized
    public fun record(event: SocketEvent) {
        buffer.addLast(event)
        while (buffer.size > capacity) buffer.removeFirst()
    }
}
