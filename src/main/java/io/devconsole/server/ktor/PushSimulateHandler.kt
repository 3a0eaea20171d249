/*
 * Handles a push-simulation control request. It checks the bearer session first, then the Origin
 * and CSRF header, then that the push category is enabled, and then that a simulator exists,
 * stopping at the first check that fails with a JSON error code. Every rejection after
 * authentication is recorded as a control failure. Form fields prefixed "data." become the
 * payload, and the simulated event is audited as a success and returned as JSON.
 */
package io.devconsole.server.ktor

import io.devconsole.push.PushInput
import io.devconsole.push.PushSimulator
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.pushSimulateHandler(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    pushSimulator: PushSimulator?,
    application: Application,
    metadata: ServerMetadata,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    // No audit entry is written here, since there is no session id to record it under.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // Same-origin request carrying the session's CSRF token is required for control actions.
    if (call.request.headers[HttpHeaders.Origin] != expectedOrigin ||
        call.request.headers["X-DevConsole-CSRF"] != session.csrfToken
    ) {
        commandAuditLog.recordControlFailure(session.id, "push.simulate", "push")
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    if (!application.categoryEnabled(metadata, "push")) {
        commandAuditLog.recordControlFailure(session.id, "push.simulate", "push")
        call.respondCategoryDisabled("push")
        return
    }
    if (pushSimulator == null) {
        commandAuditLog.recordControlFailure(session.id, "push.simulate", "push")
        call.respondText("""{"code":"PUSH_SIMULATION_UNAVAILABLE"}""", status = HttpStatusCode.Conflict)
        return
    }
    // The form body is read only after every check has passed.
    val form = call.receiveParameters()
    // A field data.title=Hi becomes the entry title to Hi, and only the first value of a repeated
    // field is kept.
    val data = form.names()
        .filter { it.startsWith("data.") }
        .associate { it.removePrefix("data.") to form[it].orEmpty() }
    val event = pushSimulator.simulate(
        PushInput(
            form["provider"].orEmpty(),
            data,
            form["messageId"],
            "local-simulation",
        ),
    )
    // The audit target is the event's message id, or its provider when it has no message id.
    commandAuditLog.recordControlSuccess(
        session.id,
        "push.simulate",
        event.messageId ?: event.provider,
        mapOf("provider" to event.provider),
    )
    call.respondText(json(event), ContentType.Application.Json)
}
