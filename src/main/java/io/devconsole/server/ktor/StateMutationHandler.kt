/*
 * Passes a state-mutation request through a fixed chain of gates before the registry is touched:
 * the server-wide mutation switch, bearer-session lookup, an Origin and CSRF-token match, the
 * "state" category flag and a body-size limit. Each gate answers with a small JSON error code and
 * stops. Every refusal made with a session, and every registry outcome, is written to the command
 * audit log under the target "id.command". Only requests without a bearer session leave no audit
 * entry.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.StateMutationResult
import io.devconsole.state.StateRegistry
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Runs the state registry's mutator named by the `id` and `command` path parameters on the request body.
 */
internal suspend fun RoutingContext.handleStateMutation(
    stateMutationsEnabled: Boolean,
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    stateRegistry: StateRegistry,
    application: Application,
    metadata: ServerMetadata
) {
    if (!stateMutationsEnabled) {
        // The session lookup here only decides whether the refusal is audited; the 403 goes out
        // whether or not the caller is authenticated. A missing path parameter renders as the text
        // null in the target, e.g. null.reset.
        bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])?.let { session ->
            commandAuditLog.recordControlFailure(
                sessionId = session.id,
                action = "state.mutation",
                target = "${call.parameters["id"]}.${call.parameters["command"]}"
            )
        }
        call.respondText("""{"code":"STATE_MUTATION_DISABLED"}""", status = HttpStatusCode.Forbidden)
        return
    }

    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    val expectedOrigin = "http://${call.request.headers[HttpHeaders.Host].orEmpty()}"
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // An absent Origin header reads as null and fails the comparison.
    if (
        call.request.headers[HttpHeaders.Origin] != expectedOrigin ||
        call.request.headers["X-DevConsole-CSRF"] != session.csrfToken
    ) {
        commandAuditLog.recordControlFailure(
            sessionId = session.id,
            action = "state.mutation",
            target = "${call.parameters["id"]}.${call.parameters["command"]}"
        )
        call.respondText("""{"code":"CSRF_INVALID"}""", status = HttpStatusCode.Forbidden)
        return
    }
    // This check runs after authentication, so a disabled category is still audited against the
    // session.
    if (!application.categoryEnabled(metadata, "state")) {
        commandAuditLog.recordControlFailure(
            sessionId = session.id,
            action = "state.mutation",
            target = "${call.parameters["id"]}.${call.parameters["command"]}"
        )
        call.respondCategoryDisabled("state")
        return
    }

    // The body is read only after every header-based check has passed, so refused requests are
    // answered without reading it.
    val body = call.receiveText()
    // Bodies longer than 65536 characters are rejected before reaching the registry.
    if (body.length > 65536) {
        commandAuditLog.recordControlFailure(
            sessionId = session.id,
            action = "state.mutation",
            target = "${call.parameters["id"]}.${call.parameters["command"]}"
        )
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    // From here on, missing parameters become empty strings, so both the registry and the audit
    // target see "" rather than null.
    val id = call.parameters["id"].orEmpty()
    val command = call.parameters["command"].orEmpty()
    // A null result is answered as NOT_FOUND and Rejected as VALIDATION_FAILED.
    when (val result = stateRegistry.mutate(id, command, body)) {
        null -> {
            commandAuditLog.recordControlFailure(
                sessionId = session.id,
                action = "state.mutation",
                target = "$id.$command"
            )
            call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        }

        is StateMutationResult.Rejected -> {
            commandAuditLog.recordControlFailure(
                sessionId = session.id,
                action = "state.mutation",
                target = "$id.$command"
            )
            call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        }

        is StateMutationResult.Success -> {
            commandAuditLog.recordControlSuccess(
                sessionId = session.id,
                action = "state.mutation",
                target = "$id.$command"
            )
            // The id comes from the URL and is escaped, while the snapshot's json() output is
            // embedded as-is and must already be a valid JSON value.
            call.respondText(
                """{"id":"${id.escapeJson()}","values":${result.snapshot.json()}}""",
                ContentType.Application.Json
            )
        }
    }
}
