/*
 * Keeps events sorted by sequence, together with a set of their ids. append assigns the next
 * sequence under the lock, so appended events stay sorted. page decodes the cursor outside the
 * lock, scans in the requested order, and gathers up to limit+1 matches so it can tell whether
 * more exist. The filters are applied by matches.
 */
package io.devconsole.timeline

import io.devconsole.storage.api.StoredEvent

/** Thread-safe in-memory [Timeline] ordered by sequence; its cursors are signed by [cursorCodec]. */
public class InMemoryTimeline(
    initial: List<StoredEvent>,
    private val cursorCodec: CursorCodec,
) : Timeline {
    private val lock = Any()
    private val events = ArrayList(initial.sortedBy { it.sequence })
    private val ids = HashSet<String>()
    /**
     * Continues after the highest initial sequence: initial sequences 3 and 7 give 8, and no
     * initial events give 1.
     */
    private var nextSequence = (initial.maxOfOrNull { it.sequence } ?: 0L) + 1

    init {
        initial.forEach { require(ids.add(it.id)) { "duplicate event id ${it.id}" } }
        // events is already sorted, so this rejects only repeated sequences.
        require(events.zipWithNext().all { (a, b) -> a.sequence < b.sequence }) { "initial sequences must be distinct" }
    }

    override fun page(query: TimelineQuery): TimelinePage {
        val after = query.cursor?.let { cursor ->
            val (sequence, sort) = cursorCodec.decode(cursor) ?: return TimelinePage.InvalidCursor
            // A cursor issued for the other sort order is refused rather than reinterpreted.
            if (sort != query.sort) return TimelinePage.InvalidCursor
            sequence
        }
        val descending = query.sort == TimelineSort.DESC
        val matched = ArrayList<StoredEvent>()
        synchronized(lock) {
            for (event in if (descending) events.asReversed() else events) {
                // Skips events at or beyond the cursor. With DESC and after = 5, only sequences
                // below 5 remain.
                if (after != null && (if (descending) event.sequence >= after else event.sequence <= after)) continue
                if (query.matches(event)) matched += event
                // Stops at limit+1 matches, since one extra is enough to set hasMore.
                if (matched.size > query.limit) break
            }
        }
        // A negative limit gives an empty page with hasMore false. For example, limit 2 with 3
        // matches gives 2 events, hasMore true and a cursor on the second event's sequence.
        val page = matched.take(query.limit.coerceAtLeast(0))
        val hasMore = page.isNotEmpty() && matched.size > page.size
        val next = if (hasMore) cursorCodec.encode(page.last().sequence, query.sort) else null
        return TimelinePage.Success(page, next, hasMore)
    }

    override fun contains(id: String): Boolean = synchronized(lock) { id in ids }

    override fun append(event: StoredEvent): StoredEvent = synchronized(lock) {
        require(ids.add(event.id)) { "duplicate event id ${event.id}" }
        // The sequence is consumed only after the id is accepted, so a duplicate leaves no gap.
        event.copy(sequence = nextSequence++).also { events += it }
    }
}

private fun TimelineQuery.matches(event: StoredEvent): Boolean =
    (pluginIds.isEmpty() || event.pluginId in pluginIds) &&
        (types.isEmpty() || event.type in types) &&
        (severities.isEmpty() || event.severity in severities) &&
        (correlationId == null || event.correlationId == correlationId) &&
        (fromWallTimeMs == null || event.wallTimeMs >= fromWallTimeMs) &&
        (toWallTimeMs == null || event.wallTimeMs <= toWallTimeMs) &&
        (query == null || listOf(event.summary, event.type, event.pluginId).any { it.contains(query, ignoreCase = true) })
