package io.devconsole.timeline

import io.devconsole.storage.api.StoredEvent

/** Ordered store of the app's timeline events. */
public interface Timeline {
    /** Filters, orders and pages the events; a cursor this timeline did not issue gives InvalidCursor. */
    public fun page(query: TimelineQuery): TimelinePage

    /** True only for the id of a stored event. */
    public fun contains(id: String): Boolean

    /**
     * Stores the event under the next sequence, replacing the caller's value, and returns the stored copy.
     * A duplicate id throws IllegalArgumentException.
     */
    public fun append(event: StoredEvent): StoredEvent
}

/** Order of a timeline page by sequence: ASC is oldest first. */
public enum class TimelineSort { ASC, DESC }

/**
 * A timeline page request. The filters are ANDed; an empty set or a null value matches anything. [query] is a
 * case-insensitive substring of summary, type or pluginId; the wall-time bounds are inclusive epoch ms.
 */
public data class TimelineQuery(
    val limit: Int,
    val cursor: String? = null,
    val pluginIds: Set<String> = emptySet(),
    val types: Set<String> = emptySet(),
    val severities: Set<Int> = emptySet(),
    val correlationId: String? = null,
    val query: String? = null,
    val sort: TimelineSort = TimelineSort.ASC,
    val fromWallTimeMs: Long? = null,
    val toWallTimeMs: Long? = null,
) {
    public fun withTimeRange(fromWallTimeMs: Long?, toWallTimeMs: Long?): TimelineQuery =
        copy(fromWallTimeMs = fromWallTimeMs, toWallTimeMs = toWallTimeMs)
}

/** Result of [Timeline.page]. */
public sealed interface TimelinePage {
    /** [nextCursor] is non-null exactly when [hasMore]. */
    public data class Success(val events: List<StoredEvent>, val nextCursor: String?, val hasMore: Boolean) : TimelinePage

    public data object InvalidCursor : TimelinePage
}
