/*
 * Handles a form-encoded request that creates or replaces a mock rule, then writes an audit entry
 * and a JSON reply. Control passes through a session check, a check that the "mocks" category is
 * enabled, form parsing and validation, building the rule's action, and an upsert into the mock
 * engine. Each branch after a session is obtained records either a failure or a success against
 * that session's id before responding.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockAction
import io.devconsole.mocks.MockEngine
import io.devconsole.mocks.MockRule
import io.devconsole.mocks.MockScope
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.Application
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleMockRuleUpsert(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    mocksEditable: Boolean,
    mockEngine: MockEngine,
    application: Application,
    metadata: ServerMetadata,
) {
    // A null result ends the handler here, before any audit entry is written by this function.
    val session = mockRuleControlSession(
        call, sessionAuthority, commandAuditLog, mocksEditable, "mock.rule.upsert", "rule",
    ) ?: return
    if (!categoryEnabled(application, metadata, "mocks")) {
        recordControlFailure(commandAuditLog, session.id, "mock.rule.upsert", "rule")
        respondCategoryDisabled(call, "mocks")
        return
    }
    val form = call.receive<Parameters>()
    val id = form["id"].orEmpty()
    val priority = form["priority"]?.toIntOrNull()
    val statusCode = form["status"]?.toIntOrNull()
    // valueOf is case-sensitive and throws on unknown names, so a missing, misspelled or wrongly
    // cased scope silently becomes SESSION instead of failing validation.
    val scope = form["scope"]?.let { raw -> runCatching { MockScope.valueOf(raw) }.getOrNull() } ?: MockScope.SESSION
    val delayMs = form["delayMs"]?.toLongOrNull()
    // Any exception while parsing headers leaves headers null, which fails the validity check
    // below.
    val headers = runCatching { parseMockRuleHeaders(form["headers"]) }.getOrNull()
    // For example, status 700, delayMs -1 or delayMs 30001 is rejected, while an absent delayMs is
    // allowed and means no delay.
    val valid = MOCK_RULE_ID.matches(id) &&
        priority != null &&
        statusCode != null && statusCode in 100..599 &&
        (delayMs == null || delayMs in 0..30_000) &&
        headers != null
    if (!valid) {
        // A blank id is audited under the generic target "rule".
        recordControlFailure(commandAuditLog, session.id, "mock.rule.upsert", id.ifBlank { "rule" })
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    val static = MockAction.StaticResponse(statusCode, form["body"].orEmpty(), headers)
    // When a delay is given, it wraps the static response rather than replacing it.
    val action: MockAction = if (delayMs != null) MockAction.Delay(delayMs, static) else static
    val rule = MockRule(
        id = id,
        priority = priority,
        method = form["method"]?.uppercase()?.takeIf(String::isNotBlank),
        scheme = form["scheme"]?.lowercase()?.takeIf(String::isNotBlank),
        host = form["host"]?.takeIf(String::isNotBlank),
        path = form["path"]?.takeIf(String::isNotBlank) ?: ".*",
        scope = scope,
        action = action,
        // Without a submitted snapshot, keep the one of the existing rule with this id.
        sourceBodySnapshot = form["sourceBodySnapshot"]?.takeIf(String::isNotBlank)
            ?: mockEngine.rules().firstOrNull { it.id == id }?.sourceBodySnapshot,
    )
    // Exceptions from the engine's upsert are answered with the same 400 VALIDATION_FAILED body as
    // form errors.
    runCatching { mockEngine.upsert(rule) }
        .onSuccess {
            recordControlSuccess(commandAuditLog, session.id, "mock.rule.upsert", id,
                mapOf("scope" to scope.name, "status" to statusCode.toString()),
            )
            // The id is JSON-escaped because it is echoed inside a hand-built string.
            call.respondText(
                """{"id":"${id.escapeJson()}","statusCode":$statusCode}""",
                ContentType.Application.Json, HttpStatusCode.Created,
            )
        }
        .onFailure {
            recordControlFailure(commandAuditLog, session.id, "mock.rule.upsert", id)
            call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        }
}
