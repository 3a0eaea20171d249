/*
 * Removes one flag from an evidence subject named by the "id" and "kind" parameters, after the
 * same control-session check used for clearing. A missing store answers 503, an unknown kind or a
 * blank id answers 400 with VALIDATION_FAILED, and otherwise the store unflags the subject. Every
 * outcome after the session check is audited under "evidence.unflag".
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.EvidenceKind
import io.devconsole.storage.api.EvidenceStore
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.unflagEvidence(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    evidenceStore: EvidenceStore?,
    currentSessionId: () -> String,
) {
    // A missing id becomes "", so audit entries use the subject "evidence" until the blank check
    // rejects the request.
    val subjectId = call.parameters["id"].orEmpty()
    val session = evidenceControlSession(
        call = call,
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        forbiddenAction = "evidence.unflag",
        forbiddenSubjectId = subjectId.ifBlank { "evidence" },
    ) ?: return
    // The store is checked before the parameters, so a request with bad parameters and no store
    // still gets 503.
    val store = evidenceStore ?: run {
        recordControlFailure(commandAuditLog, session.id, "evidence.unflag", subjectId.ifBlank { "evidence" })
        return call.respondText("""{"code":"EVIDENCE_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
    }
    val kind = call.parameters["kind"]
        ?.let { value -> runCatching { EvidenceKind.valueOf(value.uppercase()) }.getOrNull() }
    if (kind == null || subjectId.isBlank()) {
        recordControlFailure(commandAuditLog, session.id, "evidence.unflag", subjectId.ifBlank { "evidence" })
        return call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
    }
    store.unflag(currentSessionId(), kind, subjectId)
    recordControlSuccess(commandAuditLog, session.id, "evidence.unflag", subjectId)
    call.respondText("""{"status":"unflagged"}""", ContentType.Application.Json)
}
