/*
 * Gates the dashboard's state-changing requests. Each per-feature variant fixes the error code
 * used when that feature is not editable and forwards to controlSession. controlSession checks the
 * bearer session, then Origin and CSRF, then the feature flag, and answers the call itself when
 * any check fails. A BrowserSession comes back only when every check passed. On null the caller
 * must stop handling the request, since a response has already been sent. isReadMutationAuthorized
 * applies the session, Origin and CSRF checks without responding or auditing.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.BrowserSession
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

/** The live session for an `Authorization: Bearer <token>` header, or null. */
internal fun bearerSession(sessionAuthority: SessionAuthority, authorizationHeader: String?): BrowserSession? =
    sessionAuthority.bearerSession(authorizationHeader)

/** True only for a bearer session whose Origin is this server and whose CSRF header matches. */
internal fun isReadMutationAuthorized(call: ApplicationCall, sessionAuthority: SessionAuthority): Boolean {
    // A missing or unrecognised bearer token yields false here. Nothing is written to the response
    // or the audit log, so answering is left to the caller.
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) ?: return false
    return originAndCsrfValid(call, session)
}

/**
 * Without this JvmName the extension would clash with the function above, since both compile to
 * isReadMutationAuthorized(ApplicationCall, SessionAuthority) on the file class.
 */
@JvmName("isReadMutationAuthorizedOn")
internal fun ApplicationCall.isReadMutationAuthorized(sessionAuthority: SessionAuthority): Boolean =
    isReadMutationAuthorized(this, sessionAuthority)

/**
 * A false captureRulesEditable is answered and audited as CAPTURE_RULES_DISABLED.
 */
internal suspend fun captureRuleControlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    captureRulesEditable: Boolean,
    commandType: String,
    resourceId: String,
): BrowserSession? = controlSession(
    call, sessionAuthority, commandAuditLog, captureRulesEditable, "CAPTURE_RULES_DISABLED", commandType, resourceId,
)

/**
 * A false mocksEditable is answered and audited as MOCKS_DISABLED.
 */
internal suspend fun mockRuleControlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    mocksEditable: Boolean,
    command: String,
    targetId: String,
): BrowserSession? = controlSession(call, sessionAuthority, commandAuditLog, mocksEditable, "MOCKS_DISABLED", command, targetId)

@JvmName("mockRuleControlSessionOn")
internal suspend fun ApplicationCall.mockRuleControlSession(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    mocksEditable: Boolean,
    command: String,
    targetId: String,
): BrowserSession? = mockRuleControlSession(this, sessionAuthority, commandAuditLog, mocksEditable, command, targetId)

/** A null [sessionAuthority] counts as no session (401); a null log skips the audit. */
internal suspend fun filesControlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority?,
    commandAuditLog: RedactingCommandAuditLog?,
    filesEditable: Boolean,
    commandId: String,
    targetId: String,
): BrowserSession? = controlSession(call, sessionAuthority, commandAuditLog, filesEditable, "FILES_DISABLED", commandId, targetId)

/**
 * This receiver form takes a non-null authority and log, so the 401 for a null authority and the
 * skipped audit for a null log apply only to the plain function.
 */
@JvmName("filesControlSessionOn")
internal suspend fun ApplicationCall.filesControlSession(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    filesEditable: Boolean,
    commandId: String,
    targetId: String,
): BrowserSession? = filesControlSession(this, sessionAuthority, commandAuditLog, filesEditable, commandId, targetId)

/** Evidence commands have no editable flag: only the session, Origin and CSRF checks apply. */
internal suspend fun evidenceControlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    forbiddenAction: String,
    forbiddenSubjectId: String,
): BrowserSession? = controlSession(call, sessionAuthority, commandAuditLog, true, "", forbiddenAction, forbiddenSubjectId)

/**
 * editable is fixed to true, so the empty disabledCode is never sent. Only AUTH_REQUIRED and
 * CSRF_INVALID can come back from this variant.
 */
@JvmName("evidenceControlSessionOn")
internal suspend fun ApplicationCall.evidenceControlSession(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    action: String,
    subjectId: String,
): BrowserSession? = evidenceControlSession(this, sessionAuthority, commandAuditLog, action, subjectId)

/**
 * A false preferencesEditable is answered and audited as PREFERENCES_DISABLED.
 */
internal suspend fun preferencesControlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    preferencesEditable: Boolean,
    commandName: String,
    target: String,
): BrowserSession? = controlSession(
    call, sessionAuthority, commandAuditLog, preferencesEditable, "PREFERENCES_DISABLED", commandName, target,
)

/**
 * A false composerEnabled is answered and audited as COMPOSER_DISABLED.
 */
internal suspend fun composerExecutionControlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    composerEnabled: Boolean,
    commandType: String,
    resourceId: String,
): BrowserSession? = controlSession(
    call, sessionAuthority, commandAuditLog, composerEnabled, "COMPOSER_DISABLED", commandType, resourceId,
)

/**
 * The checks every control command shares: a bearer session (else 401, not audited), an Origin
 * equal to `http://<Host>` and a matching CSRF header (else audited 403 CSRF_INVALID), and the
 * feature's [editable] flag (else audited 403 [disabledCode]). Returns null once it has answered.
 */
private suspend fun controlSession(
    call: ApplicationCall,
    sessionAuthority: SessionAuthority?,
    commandAuditLog: RedactingCommandAuditLog?,
    editable: Boolean,
    disabledCode: String,
    command: String,
    target: String,
): BrowserSession? {
    // A null authority and a missing or unrecognised Authorization header both end here.
    val session = sessionAuthority?.let { bearerSession(it, call.request.headers[HttpHeaders.Authorization]) }
    // The 401 is not audited, because no session id is known yet.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return null
    }
    // Origin and CSRF are checked before the feature flag, so a request that fails both is
    // reported and audited as CSRF_INVALID. The else branch returns the session from the function
    // and skips the audit below.
    val code = when {
        !originAndCsrfValid(call, session) -> "CSRF_INVALID"
        !editable -> disabledCode
        else -> return session
    }
    // Audited as REJECTED under the authenticated session's id. A null log records nothing, but
    // the 403 is still sent.
    recordControlFailure(commandAuditLog, session.id, command, target)
    call.respondText("""{"code":"$code"}""", status = HttpStatusCode.Forbidden)
    return null
}

private fun originAndCsrfValid(call: ApplicationCall, session: BrowserSession): Boolean =
    call.request.headers[HttpHeaders.Origin] == "http://${call.request.headers[HttpHeaders.Host].orEmpty()}" &&
        call.request.headers["X-DevConsole-CSRF"] == session.csrfToken
