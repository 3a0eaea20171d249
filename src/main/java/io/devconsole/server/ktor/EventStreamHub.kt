package io.devconsole.server.ktor

import io.devconsole.api.EventEnvelope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.UUID

/**
 * Fan-out of published events to the open streams. Each hub has one random stream id, and
 * sequences start at 1 and rise by one per publish. Publishing never blocks: a slow collector
 * loses the oldest buffered events.
 */
public class EventStreamHub {
    private val streamId = UUID.randomUUID().toString()
    private val flow = MutableSharedFlow<EventEnvelope>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private var sequence = 0L

    /** Events published from now on; there is no replay. */
    public val events: SharedFlow<EventEnvelope> = flow.asSharedFlow()

    /** The last sequence assigned, 0 before any publish. */
    public val currentSequence: Long
        @Synchronized get() = sequence

    /** Publishes one already-serialised JSON event and returns its envelope. */
    @Synchronized
    public fun publish(eventJson: String): EventEnvelope {
        val envelope = EventEnvelope(streamId, ++sequence, eventJson)
        flow.tryEmit(envelope)
        return envelope
    }
}

/** The stream frame for this envelope; [EventEnvelope.eventJson] is embedded raw. */
internal fun EventEnvelope.toStreamMessage(): String =
    """{"type":"server.stream.event","streamId":"$streamId","sequence":$sequence,"event":$eventJson}"""
