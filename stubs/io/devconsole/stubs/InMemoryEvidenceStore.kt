// Stands in for the host app's evidence storage: flagged items and reports kept in memory.
package io.devconsole.stubs

import io.devconsole.storage.api.EvidenceKind
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.EvidenceWriteResult
import io.devconsole.storage.api.StoredEvidenceItem
import io.devconsole.storage.api.StoredEvidenceReport

/** [EvidenceStore] holding at most [quotaPerSession] items per session. */
public class InMemoryEvidenceStore(private val quotaPerSession: Int = 50) : EvidenceStore {
    private val items = HashMap<String, MutableList<StoredEvidenceItem>>()
    private val reports = HashMap<String, StoredEvidenceReport>()

    /**
     * This stub never returns Unavailable, which the EvidenceStore contract gives on a storage
     * failure; a duplicate check runs before the quota check, so a repeat flag in a full session
     * gives AlreadyFlagged.
     */
    override suspend fun flag(item: StoredEvidenceItem): EvidenceWriteResult = synchronized(this) {
        val session = items.getOrPut(item.originSessionId) { ArrayList() }
        when {
            session.any { it.kind == item.kind && it.subjectId == item.subjectId } -> EvidenceWriteResult.AlreadyFlagged
            session.size >= quotaPerSession -> EvidenceWriteResult.QuotaExceeded
            else -> EvidenceWriteResult.Success(item.also { session += it })
        }
    }

    override suspend fun unflag(sessionId: String, kind: EvidenceKind, subjectId: String): Unit = synchronized(this) {
        items[sessionId]?.removeAll { it.kind == kind && it.subjectId == subjectId }
    }

    override suspend fun clear(sessionId: String): Unit = synchronized(this) {
        items.remove(sessionId)
        reports.remove(sessionId)
    }

    override suspend fun saveReport(report: StoredEvidenceReport): Unit = synchronized(this) {
        reports[report.sessionId] = report
    }

    override suspend fun items(sessionId: String): List<StoredEvidenceItem> =
        synchronized(this) { items[sessionId].orEmpty().toList() }

    override suspend fun report(sessionId: String): StoredEvidenceReport? = synchronized(this) { reports[sessionId] }
}
