package io.devconsole.timeline

import java.util.concurrent.ConcurrentHashMap

/** User notes on timeline events, keyed by event id. */
public interface TimelineAnnotations {
    /** The event's note, or null when it has none. */
    public fun get(eventId: String): String?

    /** Stores or replaces the event's note; invalid input throws. */
    public fun setNote(eventId: String, note: String)
}

/** Thread-safe in-memory [TimelineAnnotations]; a note over 4096 chars is refused. */
public class InMemoryTimelineAnnotations : TimelineAnnotations {
    private val notes = ConcurrentHashMap<String, String>()

    override fun get(eventId: String): String? = notes[eventId]

    override fun setNote(eventId: String, note: String) {
        require(note.length <= MAX_NOTE_LENGTH) { "note longer than $MAX_NOTE_LENGTH characters" }
        notes[eventId] = note
    }
}

private const val MAX_NOTE_LENGTH = 4_096
