/*
 * Adds or replaces one capture rule from a form-encoded request. It first obtains a control
 * session, then requires the "mocks" category, then builds the rule and hands it to the engine.
 * Each path after a session exists writes a failure or success entry to the command audit log
 * before responding.
 */
package io.devconsole.server.ktor

import io.devconsole.api.CaptureRule
import io.devconsole.api.CaptureRuleEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Adds or replaces capture rules when editing is enabled.
 */
internal suspend fun RoutingContext.captureRuleUpsert(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    captureRulesEditable: Boolean,
    application: Application,
    metadata: ServerMetadata,
    captureRules: CaptureRuleEngine,
) {
    // A null session ends the handler here.
    val session = captureRuleControlSession(
        call,
        sessionAuthority,
        commandAuditLog,
        captureRulesEditable,
        commandType = "capture.rule.upsert",
        resourceId = "rule",
    ) ?: return

    if (!categoryEnabled(application, metadata, "mocks")) {
        recordControlFailure(commandAuditLog, session.id, "capture.rule.upsert", "rule")
        respondCategoryDisabled(call, "mocks")
        return
    }

    val params = call.receiveParameters()
    val id = params["id"].orEmpty()
    // Any exception from CaptureRule.of becomes null, so bad input reaches the 400 below instead
    // of propagating. A missing "enabled" or one that is not exactly "true"/"false" (e.g. "yes")
    // defaults to true.
    val rule = runCatching {
        CaptureRule.of(
            id = id,
            host = params["host"].orEmpty(),
            method = params["method"],
            pathPrefix = params["pathPrefix"],
            enabled = params["enabled"]?.toBooleanStrictOrNull() ?: true,
        )
    }.getOrNull()

    // Invalid input and engine rejection both give the same VALIDATION_FAILED response.
    if (rule == null || runCatching { captureRules.upsert(rule) }.isFailure) {
        // A blank id is audited as "rule".
        recordControlFailure(commandAuditLog, session.id, "capture.rule.upsert", id.ifBlank { "rule" })
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }

    // A null method is audited as "*", meaning any method.
    recordControlSuccess(
        commandAuditLog,
        session.id,
        "capture.rule.upsert",
        rule.id,
        mapOf(
            "host" to rule.host,
            "method" to (rule.method ?: "*"),
            "enabled" to rule.enabled.toString(),
        ),
    )
    call.respondText(json(rule), ContentType.Application.Json, HttpStatusCode.Created)
}
