/*
 * Wraps another comparator and, only when it reports a tie, orders the two events by ascending
 * sequence instead.
 */
package io.devconsole.server.ktor

import io.devconsole.storage.api.StoredEvent

private class ThenBySequenceComparator(
    private val previous: Comparator<StoredEvent>,
) : Comparator<StoredEvent> {
    override fun compare(a: StoredEvent, b: StoredEvent): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.sequence, b.sequence)
    }
}
