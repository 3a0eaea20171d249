/*
 * Keeps pushes oldest first in a bounded deque; record appends and then trims from the front, and
 * both methods lock on this object.
 */
package io.devconsole.push

/** Thread-safe push store keeping the newest [capacity] events. */
public class InMemoryPushStore(private val capacity: Int = 500) : PushStore {
    private val buffer = ArrayDeque<PushEvent>()

    @Synchronized
    override fun events(): List<PushEvent> = buffer.toList()

    @Synchronized
    public fun record(event: PushEvent) {
        buffer.addLast(event)
        while (buffer.size > capacity) buffer.removeFirst()
    }
}
