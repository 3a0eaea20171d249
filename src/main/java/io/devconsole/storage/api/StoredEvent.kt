package io.devconsole.storage.api

/**
 * One timeline event. [sequence] is assigned by the timeline on append; [tagsJson] must be valid JSON text,
 * because it is inserted raw.
 */
public data class StoredEvent(
    val id: String,
    val sequence: Long = 0L,
    val wallTimeMs: Long,
    val monoTimeNs: Long,
    val severity: Int,
    val pluginId: String,
    val type: String,
    val summary: String,
    val correlationId: String? = null,
    val tagsJson: String = "{}",
    val attachmentId: String? = null,
    /** The recorded run this event belongs to; null for live events. */
    val sessionId: String? = null,
)

/** One recorded app run. */
public data class StoredSession(val id: String, val startedAtMs: Long)

/** Metadata of a stored attachment, as given by the host's attachment metadata reader. */
public data class StoredAttachment(val id: String, val redactionApplicability: RedactionApplicability)

/** Whether the redaction policy could be applied to an attachment's bytes (text) or not (binary). */
public enum class RedactionApplicability { APPLIED, NOT_APPLICABLE }

/** Events persisted across runs, supplied by the host. */
public interface RetainedCaptureQuery {
    /**
     * At most [limit] events, newest first. A null [sessionId] means every session; an empty [pluginIds]
     * means any plugin.
     */
    public suspend fun events(sessionId: String?, limit: Int, pluginIds: Set<String>): List<StoredEvent>
}
