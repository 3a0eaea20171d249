/*
 * Handles an evidence-flag POST by checking the caller's control session, reading the kind and id
 * form fields and rebuilding the subject through materializeEvidenceSubject from the timeline,
 * network, socket and push stores. It then saves a snapshot item in the evidence store. Each
 * rejection after the session check is logged as a control failure before the error response, and
 * only a successful write logs a success. The checks run in a fixed order: session, store
 * availability, input, materialisation, label length, then the write.
 */
package io.devconsole.server.ktor

import io.devconsole.network.NetworkTransactionStore
import io.devconsole.push.PushStore
import io.devconsole.server.api.SessionAuthority
import io.devconsole.socket.SocketStore
import io.devconsole.storage.api.EvidenceKind
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.EvidenceWriteResult
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredEvidenceItem
import io.devconsole.timeline.Timeline
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import java.util.UUID

/** Evidence flag POST: materialise the subject from its live store, snapshot it. */
internal class EvidenceFlagHandler(
    private val sessionAuthority: SessionAuthority,
    private val commandAuditLog: RedactingCommandAuditLog,
    private val evidenceStore: EvidenceStore?,
    private val timeline: Timeline,
    private val networkTransactions: NetworkTransactionStore?,
    private val socketStore: SocketStore?,
    private val pushStore: PushStore?,
    private val currentSessionId: () -> String,
    private val attachmentMetadataReader: suspend (String) -> StoredAttachment?,
) {
    suspend fun handle(post: RoutingContext) {
        // A null session ends the handler here without this method writing any response.
        val session = post.call.evidenceControlSession(
            sessionAuthority,
            commandAuditLog,
            action = "evidence.flag",
            subjectId = "evidence",
        ) ?: return
        // This runs after the session check so that the unavailable case is audited under a known
        // session id.
        if (evidenceStore == null) {
            commandAuditLog.recordControlFailure(session.id, "evidence.flag", "evidence")
            post.call.respondText(
                """{"code":"EVIDENCE_UNAVAILABLE"}""",
                status = HttpStatusCode.ServiceUnavailable,
            )
            return
        }
        val parameters = post.call.receive<Parameters>()
        // The kind is matched by uppercasing the field before valueOf, and runCatching turns an
        // unknown name into null instead of an exception, so a bad kind reaches the validation
        // branch below.
        val kind = parameters["kind"]?.let { runCatching { EvidenceKind.valueOf(it.uppercase()) }.getOrNull() }
        val subjectId = parameters["id"].orEmpty()
        // A missing id becomes an empty string and is rejected here, as is any id longer than 512
        // characters.
        if (kind == null || subjectId.isBlank() || subjectId.length > 512) {
            // A blank id is logged under the placeholder subject "evidence" instead of an empty
            // string.
            commandAuditLog.recordControlFailure(session.id, "evidence.flag", subjectId.ifBlank { "evidence" })
            post.call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
            return
        }
        val materialized = materializeEvidenceSubject(
            kind = kind,
            subjectId = subjectId,
            timeline = timeline,
            networkTransactions = networkTransactions,
            socketStore = socketStore,
            pushStore = pushStore,
        )
        // A null result from materialisation is reported as NOT_FOUND.
        if (materialized == null) {
            commandAuditLog.recordControlFailure(session.id, "evidence.flag", subjectId)
            post.call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
            return
        }
        // The label is derived from the materialised subject, so its length can only be checked at
        // this point, against MAX_EVIDENCE_LABEL_LENGTH.
        if (materialized.label.length > MAX_EVIDENCE_LABEL_LENGTH) {
            commandAuditLog.recordControlFailure(session.id, "evidence.flag", subjectId)
            post.call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
            return
        }
        // Each flag gets a fresh random UUID, and originSessionId comes from currentSessionId()
        // rather than from the authenticated session's id.
        val item = StoredEvidenceItem(
            id = UUID.randomUUID().toString(),
            originSessionId = currentSessionId(),
            kind = kind,
            subjectId = subjectId,
            label = materialized.label,
            flaggedAt = System.currentTimeMillis(),
            snapshotJson = materialized.snapshotJson,
            attachmentId = materialized.attachmentId,
        )
        when (val result = evidenceStore.flag(item)) {
            is EvidenceWriteResult.Success -> {
                commandAuditLog.recordControlSuccess(
                    session.id, "evidence.flag", subjectId, mapOf("kind" to kind.name),
                )
                // The body is built from the item the store returns, not the local one, and
                // attachment metadata is looked up through attachmentMetadataReader.
                post.call.respondText(
                    result.item.json(attachmentMetadataReader),
                    ContentType.Application.Json,
                    HttpStatusCode.Created,
                )
            }
            // AlreadyFlagged and QuotaExceeded both answer 409 Conflict, and only the code field
            // tells them apart.
            EvidenceWriteResult.AlreadyFlagged -> {
                commandAuditLog.recordControlFailure(session.id, "evidence.flag", subjectId)
                post.call.respondText("""{"code":"ALREADY_FLAGGED"}""", status = HttpStatusCode.Conflict)
            }
            EvidenceWriteResult.QuotaExceeded -> {
                commandAuditLog.recordControlFailure(session.id, "evidence.flag", subjectId)
                post.call.respondText("""{"code":"EVIDENCE_QUOTA_EXCEEDED"}""", status = HttpStatusCode.Conflict)
            }
            EvidenceWriteResult.Unavailable -> {
                commandAuditLog.recordControlFailure(session.id, "evidence.flag", subjectId)
                post.call.respondText("""{"code":"EVIDENCE_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
            }
        }
    }
}
