/*
 * Resends a previously captured network transaction through the composer executor. The request
 * must first pass, in order, a composer control session, the network category switch, a
 * stored-transaction lookup, a method and http URL check, and the host allow list; each refusal
 * records an audit failure and answers with a JSON error code. A passing request is rebuilt as a
 * ComposerRequest, resolved, and executed with a check on every destination. The outcome is stored
 * as a new capture under a fresh correlation id, whether execution succeeded or threw.
 */
package io.devconsole.server.ktor

import io.devconsole.composer.ComposerBodyType
import io.devconsole.composer.ComposerDestinationRejectedException
import io.devconsole.composer.ComposerExecutor
import io.devconsole.composer.ComposerRequest
import io.devconsole.network.BodyPreview
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.timeline.Timeline
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.util.UUID

internal suspend fun RoutingContext.resendTransaction(
    sessionAuthority: SessionAuthority,
    commandAuditLog: RedactingCommandAuditLog,
    composerEnabled: Boolean,
    networkTransactions: NetworkTransactionStore,
    composerAllowedHosts: Set<String>,
    composerExecutor: ComposerExecutor,
    timeline: Timeline,
    redaction: RedactionEngine,
    application: Application,
    metadata: ServerMetadata,
) {
    // A missing id becomes the empty string, and blank ids are audited under the placeholder
    // target "transaction".
    val transactionId = call.parameters["id"].orEmpty()
    // A null session ends the handler at once, and nothing further is written by this function.
    val session = composerExecutionControlSession(
        call = call,
        sessionAuthority = sessionAuthority,
        commandAuditLog = commandAuditLog,
        composerEnabled = composerEnabled,
        commandType = "network.resend",
        resourceId = transactionId.ifBlank { "transaction" },
    ) ?: return

    if (!application.categoryEnabled(metadata, "network")) {
        commandAuditLog.recordControlFailure(session.id, "network.resend", transactionId.ifBlank { "transaction" })
        call.respondCategoryDisabled("network")
        return
    }
    val transaction = networkTransactions.find(transactionId)
    if (transaction == null) {
        commandAuditLog.recordControlFailure(session.id, "network.resend", transactionId.ifBlank { "transaction" })
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        return
    }
    val request = transaction.capture.request
    val destination = request.url.display
    // The method and the URL scheme are checked before the allow list, so a non-http destination
    // yields VALIDATION_FAILED rather than a host rejection. When no host can be read from the
    // URL, the audit target falls back to "request".
    if (request.method !in COMPOSER_METHODS || !isHttpUrl(destination)) {
        commandAuditLog.recordControlFailure(session.id, "network.resend", hostOrEmpty(destination).ifBlank { "request" })
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    if (!permitsHostOf(composerAllowedHosts, destination)) {
        commandAuditLog.recordControlFailure(session.id, "network.resend", hostOrEmpty(destination))
        call.respondText("""{"code":"COMPOSER_HOST_REJECTED"}""", status = HttpStatusCode.Forbidden)
        return
    }
    // Only text bodies are carried over; any other preview kind sends no body text and uses
    // bodyType NONE.
    val body = request.body as? BodyPreview.Text
    val composerRequest = ComposerRequest(
        method = request.method,
        url = destination,
        headers = request.headers,
        bodyText = body?.value,
        bodyType = if (request.body is BodyPreview.Text) ComposerBodyType.TEXT else ComposerBodyType.NONE,
    )
    val correlationId = UUID.randomUUID().toString()
    // The start time is taken before resolve and execute, so the recorded capture's timing spans
    // both steps.
    val startedAtEpochMs = System.currentTimeMillis()
    // A resolve failure returns before the executor runs, so no capture is recorded. The resolved
    // form, not composerRequest, is what every later capture records.
    val resolved = runCatching { composerRequest.resolve() }.getOrElse {
        commandAuditLog.recordControlFailure(session.id, "network.resend", hostOrEmpty(destination))
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    val executed = try {
        // Every destination the executor reaches must still be on the allow list.
        composerExecutor.execute(composerRequest) { target -> permitsHostOf(composerAllowedHosts, target) }
    } catch (rejected: ComposerDestinationRejectedException) {
        // The audit names the destination that was rejected, which can differ from the original
        // URL, while the response code matches the up-front host check.
        recordComposerCapture(
            resolved, secretValues(composerRequest), response = null, failure = rejected,
            correlationId = correlationId, sessionId = session.id, startedAtEpochMs = startedAtEpochMs,
            networkTransactions = networkTransactions, timeline = timeline, redaction = redaction,
        )
        commandAuditLog.recordControlFailure(session.id, "network.resend", hostOrEmpty(rejected.destination))
        call.respondText("""{"code":"COMPOSER_HOST_REJECTED"}""", status = HttpStatusCode.Forbidden)
        return
    } catch (failure: Throwable) {
        recordComposerCapture(
            resolved, secretValues(composerRequest), response = null, failure = failure,
            correlationId = correlationId, sessionId = session.id, startedAtEpochMs = startedAtEpochMs,
            networkTransactions = networkTransactions, timeline = timeline, redaction = redaction,
        )
        commandAuditLog.recordControlFailure(session.id, "network.resend", hostOrEmpty(destination))
        call.respondText("""{"code":"EXECUTION_FAILED"}""", status = HttpStatusCode.BadGateway)
        return
    }
    recordComposerCapture(
        resolved, secretValues(composerRequest), executed.response, failure = null,
        correlationId = correlationId, sessionId = session.id, startedAtEpochMs = startedAtEpochMs,
        networkTransactions = networkTransactions, timeline = timeline, redaction = redaction,
    )
    // The success audit records the method as its target and stores the URL with its query
    // removed.
    commandAuditLog.recordControlSuccess(
        sessionId = session.id,
        action = "network.resend",
        target = request.method,
        properties = mapOf("url" to withoutQuery(destination)),
    )
    // A missing duration is written as the JSON literal null. requestMetadata is spliced into the
    // body as is, while the correlation id is escaped.
    val duration = executed.response.durationMs?.toString() ?: "null"
    call.respondText(
        """{"correlationId":"${escapeJson(correlationId)}","request":${executed.requestMetadata},""" +
            """"response":{"statusCode":${executed.response.statusCode},"durationMs":$duration}}""",
        ContentType.Application.Json,
    )
}
