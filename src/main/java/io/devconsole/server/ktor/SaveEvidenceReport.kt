/*
 * Handles a form request that saves one evidence report. It first resolves a control session and
 * stops if there is none. It then answers 503 when no store is configured, validates severity and
 * text lengths, and persists a StoredEvidenceReport. Each path past the session check writes one
 * failure or success audit entry under "evidence.report.save".
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.EvidenceSeverity
import io.devconsole.storage.api.EvidenceStore
import io.devconsole.storage.api.StoredEvidenceReport
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Saves one user evidence report for the active session. The parameter
 * [currentSessionId] supplies the session identity stored with the report.
 *
 * @param currentSessionId The runtime session identity.
 */
internal suspend fun RoutingContext.saveEvidenceReport(
  sessionAuthority: SessionAuthority,
  commandAuditLog: RedactingCommandAuditLog,
  evidenceStore: EvidenceStore?,
  currentSessionId: () -> String,
) {
  // A null session ends the handler here, without any response or audit entry written by this
  // function.
  val session =
    call.evidenceControlSession(sessionAuthority, commandAuditLog, "evidence.report.save", "evidence")
      ?: return
  // The store check comes before the body is read, so a missing store yields 503 even for
  // malformed input.
  if (evidenceStore == null) {
    recordControlFailure(
      commandAuditLog,
      session.id,
      "evidence.report.save",
      "evidence",
    )
    call.respondText("""{"code":"EVIDENCE_UNAVAILABLE"}""", status = HttpStatusCode.ServiceUnavailable)
    return
  }
  val parameters = call.receiveParameters()
  val severityRaw = parameters["severity"]
  // A missing severity defaults to MAJOR; an unknown one fails validation.
  val severity =
    if (severityRaw == null) {
      EvidenceSeverity.MAJOR
    } else {
      // valueOf is case-sensitive, so the input is uppercased first; for example "major" becomes
      // MAJOR, while an unknown name throws and becomes null.
      runCatching { EvidenceSeverity.valueOf(severityRaw.uppercase()) }.getOrNull()
    }
  val summary = parameters["summary"]
  val expected = parameters["expected"]
  val actual = parameters["actual"]
  // Elvis binds tighter than >, so absent fields count as length 0 and pass, staying null in the
  // report.
  if (
    severity == null ||
      summary?.length ?: 0 > MAX_EVIDENCE_TEXT_LENGTH ||
      expected?.length ?: 0 > MAX_EVIDENCE_TEXT_LENGTH ||
      actual?.length ?: 0 > MAX_EVIDENCE_TEXT_LENGTH
  ) {
    recordControlFailure(
      commandAuditLog,
      session.id,
      "evidence.report.save",
      "evidence",
    )
    call.respondText(
      """{"code":"VALIDATION_FAILED"}""",
      status = HttpStatusCode.BadRequest,
    )
    return
  }
  // The stored session id comes from currentSessionId(), not the session.id used for audit
  // entries.
  val saved =
    StoredEvidenceReport(
      currentSessionId(),
      severity,
      summary,
      expected,
      actual,
      System.currentTimeMillis(),
    )
  evidenceStore.saveReport(saved)
  // Success is audited only after saveReport returns; if it throws, no audit entry is written
  // here.
  recordControlSuccess(
    commandAuditLog,
    session.id,
    "evidence.report.save",
    "evidence",
    mapOf("severity" to severity.name),
  )
  call.respondText(saved.json(), ContentType.Application.Json)
}
