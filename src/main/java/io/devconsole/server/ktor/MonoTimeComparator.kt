/*
 * Orders stored events by ascending monoTimeNs, for use as a sort comparator.
 */
package io.devconsole.server.ktor

import io.devconsole.storage.api.StoredEvent

private class MonoTimeComparator : Comparator<StoredEvent> {
    override fun compare(a: StoredEvent, b: StoredEvent): Int = compareValues(a.monoTimeNs, b.monoTimeNs)
}
