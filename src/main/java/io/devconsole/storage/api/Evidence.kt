package io.devconsole.storage.api

/** The live store a flagged subject is taken from. */
public enum class EvidenceKind { TIMELINE, NETWORK, SOCKET, PUSH }

public enum class EvidenceSeverity { MINOR, MAJOR, CRITICAL }

/** Immutable snapshot of a flagged subject; [snapshotJson] is JSON text and [flaggedAt] epoch ms. */
public data class StoredEvidenceItem(
    val id: String,
    val originSessionId: String,
    val kind: EvidenceKind,
    val subjectId: String,
    val label: String,
    val flaggedAt: Long,
    val snapshotJson: String,
    val attachmentId: String?,
)

/** The user-written report of one session; [savedAt] is epoch ms. */
public data class StoredEvidenceReport(
    val sessionId: String,
    val severity: EvidenceSeverity,
    val summary: String?,
    val expected: String?,
    val actual: String?,
    val savedAt: Long,
)

/** Result of [EvidenceStore.flag]. */
public sealed interface EvidenceWriteResult {
    public data class Success(val item: StoredEvidenceItem) : EvidenceWriteResult

    public data object AlreadyFlagged : EvidenceWriteResult

    public data object QuotaExceeded : EvidenceWriteResult

    public data object Unavailable : EvidenceWriteResult
}

/** Host storage of flagged evidence and reports, per session. */
public interface EvidenceStore {
    /**
     * Never throws: a second flag of the same (originSessionId, kind, subjectId) gives AlreadyFlagged, a full
     * session QuotaExceeded and a storage failure Unavailable.
     */
    public suspend fun flag(item: StoredEvidenceItem): EvidenceWriteResult

    /** Throws on failure, like [clear] and [saveReport]. */
    public suspend fun unflag(sessionId: String, kind: EvidenceKind, subjectId: String)

    /** Drops the session's items and its report. */
    public suspend fun clear(sessionId: String)

    /** Replaces the session's earlier report. */
    public suspend fun saveReport(report: StoredEvidenceReport)

    /** The session's items in flag order. */
    public suspend fun items(sessionId: String): List<StoredEvidenceItem>

    /** The latest report, or null. */
    public suspend fun report(sessionId: String): StoredEvidenceReport?
}
