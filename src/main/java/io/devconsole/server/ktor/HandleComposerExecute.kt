/*
 * Runs one composer request for an authenticated control session and reports the outcome to the
 * audit log, the capture stores and the caller. Control passes through session check, form
 * parsing, validation, the host allow-list, resolution and execution, and each stage that fails
 * answers immediately with its own status and code. Once a session exists, every path writes
 * exactly one audit record, either failure or success. Captures are recorded only after resolution
 * succeeds, once per execution outcome, so they always share one correlation id and start time.
 */
package io.devconsole.server.ktor

import io.devconsole.composer.ComposerDestinationRejectedException
import io.devconsole.composer.ComposerExecutor
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.SessionAuthority
import io.devconsole.timeline.Timeline
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.util.UUID

/**
 * The three nullable stores are never checked here; they are only forwarded to
 * recordComposerCapture.
 */
internal suspend fun RoutingContext.handleComposerExecute(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    composerAllowedHosts: Set<String>,
    composerExecutor: ComposerExecutor,
    networkTransactions: NetworkTransactionStore?,
    timeline: Timeline?,
    redaction: RedactionEngine?,
) {
    // A null session ends the handler here, and nothing is sent from this function.
    val session = composerExecutionControlSession(
        call = call,
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        composerEnabled = true,
        commandType = "composer.execute",
        resourceId = "request",
    ) ?: return

    // The body is read as form parameters, and the request is built only from those fields.
    val form = call.receiveParameters()
    val request = form.toComposerRequestOrNull()
    val method = request?.method.orEmpty()
    val destination = request?.url.orEmpty()
    // Any missing request, unlisted method or non-HTTP URL gets the same 400. The audit target
    // falls back to "request" when no host can be read.
    if (request == null || method !in COMPOSER_METHODS || !destination.isHttpUrl()) {
        // An empty destination gives an empty host, which is why the audit target falls back.
        val host = destination.hostOrEmpty()
        recordControlFailure(commandAuditLog, session.id, "composer.execute", host.ifBlank { "request" })
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }

    // This check runs before resolve and execute, so a host outside the list gets 403 with no
    // capture and no outbound call.
    if (!composerAllowedHosts.permitsHostOf(destination)) {
        recordControlFailure(commandAuditLog, session.id, "composer.execute", destination.hostOrEmpty())
        call.respondText("""{"code":"COMPOSER_HOST_REJECTED"}""", status = HttpStatusCode.Forbidden)
        return
    }

    // A fresh id per execution ties the capture entries to the response body sent at the end.
    val correlationId = UUID.randomUUID().toString()
    // The clock starts before resolution, so the captured timing includes resolving as well as
    // execution.
    val startedAtEpochMs = System.currentTimeMillis()
    // A resolve failure returns 400 before any capture is recorded. The captures below record the
    // resolved form, while the executor receives the unresolved request.
    val resolvedRequest = runCatching { request.resolve() }.getOrElse {
        recordControlFailure(commandAuditLog, session.id, "composer.execute", destination.hostOrEmpty())
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    val execution = try {
        // The allow-list is passed into the executor as well, so each destination it checks is
        // tested against the same hosts as the up-front check.
        composerExecutor.execute(request) { target -> composerAllowedHosts.permitsHostOf(target) }
    } catch (rejected: ComposerDestinationRejectedException) {
        // The failure is captured with no response; secret values come from the original request
        // and not from the resolved copy.
        recordComposerCapture(
            request = resolvedRequest,
            sensitiveValues = request.secretValues(),
            response = null,
            failure = rejected,
            correlationId = correlationId,
            sessionId = session.id,
            startedAtEpochMs = startedAtEpochMs,
            networkTransactions = networkTransactions,
            timeline = timeline,
            redaction = redaction,
        )
        // The audit target is the host the executor refused, which may differ from the host of the
        // submitted URL.
        recordControlFailure(
            commandAuditLog,
            session.id,
            "composer.execute",
            rejected.destination.hostOrEmpty(),
        )
        call.respondText("""{"code":"COMPOSER_HOST_REJECTED"}""", status = HttpStatusCode.Forbidden)
        return
    } catch (failure: Throwable) {
        recordComposerCapture(
            request = resolvedRequest,
            sensitiveValues = request.secretValues(),
            response = null,
            failure = failure,
            correlationId = correlationId,
            sessionId = session.id,
            startedAtEpochMs = startedAtEpochMs,
            networkTransactions = networkTransactions,
            timeline = timeline,
            redaction = redaction,
        )
        recordControlFailure(commandAuditLog, session.id, "composer.execute", destination.hostOrEmpty())
        call.respondText("""{"code":"EXECUTION_FAILED"}""", status = HttpStatusCode.BadGateway)
        return
    }

    // The success capture carries the executor's response, and failure is null.
    recordComposerCapture(
        request = resolvedRequest,
        sensitiveValues = request.secretValues(),
        response = execution.response,
        failure = null,
        correlationId = correlationId,
        sessionId = session.id,
        startedAtEpochMs = startedAtEpochMs,
        networkTransactions = networkTransactions,
        timeline = timeline,
        redaction = redaction,
    )
    // Unlike the failure records, the audit target here is the HTTP method, and the URL metadata
    // has its query removed.
    recordControlSuccess(
        commandAuditLog = commandAuditLog,
        sessionId = session.id,
        command = "composer.execute",
        targetId = method,
        metadata = mapOf("url" to destination.withoutQuery()),
    )
    // correlationId is JSON-escaped but requestMetadata is inserted as-is. A missing durationMs is
    // written as JSON null.
    call.respondText(
        """{"correlationId":"${correlationId.escapeJson()}","request":${execution.requestMetadata},"response":{"statusCode":${execution.response.statusCode},"durationMs":${execution.response.durationMs ?: "null"}}}""",
        ContentType.Application.Json,
    )
}
