/*
 * Returns, as a JSON array, timeline events tied to one network transaction: those inside a time
 * window around it, plus those sharing its request correlation id. Checks run in a fixed order:
 * auth, network category, transaction lookup, then window validation. Each failing check ends the
 * request with its own error code.
 */
package io.devconsole.server.ktor

import io.devconsole.network.NetworkTransactionStore
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.storage.api.StoredEvent
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelinePage
import io.devconsole.timeline.TimelineQuery
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.networkTransactionEvents(
    sessionAuthority: SessionAuthority,
    networkTransactions: NetworkTransactionStore,
    timeline: Timeline,
    application: Application,
    metadata: ServerMetadata,
) {
    if (sessionAuthority.bearerSession(call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(application, metadata, "network")) {
        respondCategoryDisabled(call, "network")
        return
    }
    val id = call.parameters["id"].orEmpty()
    val transaction = networkTransactions.find(id)
    if (transaction == null) {
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
        return
    }
    val rawWindowMs = call.request.queryParameters["windowMs"]
    // An absent windowMs defaults to 1000 ms, while a present value that does not parse as a Long,
    // such as "abc" or "1.5", fails with 400 instead of falling back.
    val windowMs = rawWindowMs?.toLongOrNull() ?: if (rawWindowMs != null) {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    } else 1_000L
    // Both bounds are inclusive, so 0 covers just the transaction's own span.
    if (windowMs !in 0..60_000L) {
        call.respondText("""{"code":"VALIDATION_FAILED"}""", status = HttpStatusCode.BadRequest)
        return
    }
    // Saturate at the bounds instead of under- or overflowing
    val fromEpochMs = if (transaction.startedAtEpochMs < windowMs) 0L else transaction.startedAtEpochMs - windowMs
    // An incomplete transaction ends at its start. For example, start 5000, completion 5200 and
    // window 1000 give the range 4000 to 6200.
    val endEpochMs = transaction.completedAtEpochMs ?: transaction.startedAtEpochMs
    val toEpochMs = if (Long.MAX_VALUE - endEpochMs < windowMs) Long.MAX_VALUE else endEpochMs + windowMs
    // Merges the results of both queries, each capped at 500. It keeps the first copy of each id,
    // sorts by wall time, then sequence, then id, and cuts the list to 500 overall.
    val events = buildList {
        addAll(((timeline.page(TimelineQuery(limit = 500).withTimeRange(fromEpochMs, toEpochMs)) as? TimelinePage.Success)?.events).orEmpty())
        transaction.capture.request.correlationId?.let { correlationId ->
            addAll(((timeline.page(TimelineQuery(limit = 500, correlationId = correlationId)) as? TimelinePage.Success)?.events).orEmpty())
        }
    }
        .distinctBy { it.id }
        .sortedWith(compareBy<StoredEvent> { it.wallTimeMs }.thenBy { it.sequence }.thenBy { it.id })
        .take(500)
    // Each event is rendered by relatedEventJson inside a data envelope.
    call.respondText("""{"data":[${events.joinToString(",") { it.relatedEventJson() }}]}""", ContentType.Application.Json)
}
