/*
 * Clears all stored evidence for the current session once the caller passes the evidence control
 * check. A missing store is recorded as a failure and answered with 503 and EVIDENCE_UNAVAILABLE.
 * Otherwise the store is cleared and a JSON status is returned. Both outcomes are logged under the
 * action "evidence.clear".
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.EvidenceStore
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.clearEvidence(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    evidenceStore: EvidenceStore?,
    currentSessionId: () -> String,
) {
    // A null session ends the handler here, with no response written by this function.
    val session = evidenceControlSession(
        call = call,
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        forbiddenAction = "evidence.clear",
        forbiddenSubjectId = "evidence",
    ) ?: return
    val store = evidenceStore ?: run {
        recordControlFailure(commandAuditLog, session.id, "evidence.clear", "evidence")
        return call.respondText("""{"code":"EVIDENCE_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
    }
    // The store is keyed by currentSessionId(); the authorized session's id is used only for audit
    // entries.
    store.clear(currentSessionId())
    recordControlSuccess(commandAuditLog, session.id, "evidence.clear", "evidence")
    call.respondText("""{"status":"cleared"}""", ContentType.Application.Json)
}
