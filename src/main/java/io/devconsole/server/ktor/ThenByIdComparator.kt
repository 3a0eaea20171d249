/*
 * Wraps another comparator and breaks its ties by comparing event ids in ascending order.
 */
package io.devconsole.server.ktor

import io.devconsole.storage.api.StoredEvent

private class ThenByIdComparator(
    private val previous: Comparator<StoredEvent>,
) : Comparator<StoredEvent> {
    override fun compare(a: StoredEvent, b: StoredEvent): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.id, b.id)
    }
}
