/*
 * Handles a request to override one session feature flag, named by the "key" path parameter, with
 * the value taken from the request body. Checks run in a fixed order: bearer session, then Origin
 * and CSRF header, then the "state" category, then whether flags are editable. Each failure after
 * the session check records an audit failure before it responds. On success the before and after
 * values are redacted once, and those same values go to both the audit log and the timeline.
 */
package io.devconsole.server.ktor

import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.CommandAuditEvent
import io.devconsole.server.api.CommandAuditResult
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.SessionFeatureFlags
import io.devconsole.timeline.Timeline
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.devConsoleFlagOverride(sessionAuthority: SessionAuthority, commandAuditLog: RedactingCommandAuditLog, featureFlagsEditable: Boolean, featureFlags: SessionFeatureFlags, redaction: RedactionEngine, timeline: Timeline, application: Application, metadata: ServerMetadata) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"

    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }

    val key = call.parameters["key"].orEmpty()

    // The Origin must match and the CSRF header must equal this session's token; failing either
    // one gives the same 403.
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin || call.request.headers["X-DevConsole-CSRF"] != session.csrfToken) {
        // A blank key is audited under the target "flag".
        recordControlFailure(commandAuditLog, session.id, "flag.override", key.ifBlank { "flag" })
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }

    if (!categoryEnabled(application, metadata, "state")) {
        recordControlFailure(commandAuditLog, session.id, "flag.override", key.ifBlank { "flag" })
        respondCategoryDisabled(call, "state")
        return
    }

    if (!featureFlagsEditable) {
        recordControlFailure(commandAuditLog, session.id, "flag.override", key.ifBlank { "flag" })
        call.respondText("""{"code":"FEATURE_FLAGS_DISABLED"}""", status = HttpStatusCode.Forbidden)
        return
    }

    // A JSON string body such as "on", quotes included, becomes on; trim('"') strips every leading
    // and trailing quote character.
    val value = call.receiveText().trim().trim('"')
    val before = featureFlags.value(key)
    // Any exception thrown by override counts as a rejected value and ends in the
    // VALIDATION_FAILED branch.
    val changed = runCatching { featureFlags.override(key, value) }.isSuccess

    if (changed) {
        val redactedBefore = redaction.redactFields(mapOf(key to before)).getValue(key)
        // The flag is read again after the override, so "after" is the value the store holds,
        // which may differ from the raw body.
        val redactedAfter = redaction.redactFields(mapOf(key to featureFlags.value(key))).getValue(key)
        commandAuditLog.record(
            CommandAuditEvent(
                timestampEpochMs = System.currentTimeMillis(),
                browserSessionId = session.id,
                commandType = "flag.override",
                target = key,
                result = CommandAuditResult.SUCCESS,
                parameters = mapOf("before" to redactedBefore, "after" to redactedAfter, "changed" to "true"),
            ),
        )
        appendFlagOverride(timeline, session.id, key, redactedBefore, redactedAfter)
        call.respondText("""{"status":"updated"}""", ContentType.Application.Json)
    } else {
        recordControlFailure(commandAuditLog, session.id, "flag.override", key.ifBlank { "flag" })
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
    }
}
