package io.devconsole.server.api

/** Outcome of one control command: REJECTED is refused input, FAILED a server-side failure. */
public enum class CommandAuditResult { SUCCESS, REJECTED, FAILED }

/** An immutable record of one control command. */
public data class CommandAuditEvent(
    val timestampEpochMs: Long,
    val browserSessionId: String,
    val commandType: String,
    val target: String,
    val result: CommandAuditResult,
    val parameters: Map<String, String> = emptyMap(),
)

/** Append-only, thread-safe store of audit events; a record is visible to the next read. */
public interface CommandAuditLog {
    public fun record(event: CommandAuditEvent)

    /** A snapshot in record order. */
    public fun events(): List<CommandAuditEvent>
}

/** Keeps the latest [capacity] events in memory. */
public class InMemoryCommandAuditLog(private val capacity: Int = 1_000) : CommandAuditLog {
    private val events = ArrayDeque<CommandAuditEvent>()

    override fun record(event: CommandAuditEvent): Unit = synchronized(events) {
        events.addLast(event)
        while (events.size > capacity) events.removeFirst()
    }

    override fun events(): List<CommandAuditEvent> = synchronized(events) { events.toList() }
}
