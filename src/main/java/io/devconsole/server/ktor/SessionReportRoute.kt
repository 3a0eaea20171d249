/*
 * Builds a downloadable JSON report for the caller's session. After the bearer check and a
 * per-session rate check, it collects the newest timeline events, up to 500 network transactions,
 * app and build metadata, session integrity and SDK health. It then concatenates them by hand into
 * one JSON object served as an attachment.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.network.NetworkTransactionQuery
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.server.api.SdkHealthSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.SessionFeatureFlags
import io.devconsole.timeline.Timeline
import io.devconsole.timeline.TimelinePage
import io.devconsole.timeline.TimelineQuery
import io.devconsole.timeline.TimelineSort
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSessionReport(
    sessionAuthority: SessionAuthority,
    exportLimiter: SlidingWindowRateLimiter,
    timeline: Timeline,
    networkTransactions: NetworkTransactionStore,
    metadata: ServerMetadata,
    mockEngine: MockEngine,
    featureFlags: SessionFeatureFlags,
    commandAuditLog: RedactingCommandAuditLog,
    sdkHealth: () -> SdkHealthSnapshot,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // The limiter is keyed by session id, so each session has its own export budget; a refused
    // call gets 429 before any data is read.
    if (!exportLimiter.allow(session.id)) {
        call.respondText("""{"code":"RATE_LIMITED"}""", status = HttpStatusCode.TooManyRequests)
        return
    }
    // A missing or non-numeric limit falls back to 500, and other values are clamped to 1..500, so
    // limit=0 becomes 1 and limit=900 becomes 500.
    val requestedLimit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 500
    // Any page result other than Success yields an empty timeline array rather than an error.
    val events = (
        timeline.page(
            TimelineQuery(limit = requestedLimit, sort = TimelineSort.DESC),
        ) as? TimelinePage.Success
        )?.events.orEmpty()
    val networkPage = networkTransactions.page(NetworkTransactionQuery(limit = 500))
    // The header must be appended before respondText, which sends the response.
    call.response.headers.append(HttpHeaders.ContentDisposition, """attachment; filename="devconsole-report.json"""")
    call.respondText(
        buildString {
            append("""{"generatedAtEpochMs":${System.currentTimeMillis()}""")
            append(""","app":${appJson(metadata)}""")
            append(""","build":{"variant":"${metadata.buildVariant.escapeJson()}"}""")
            append(""","sessionIntegrity":${sessionIntegrityJson(mockEngine, featureFlags, commandAuditLog)}""")
            append(""","sdkHealth":${sdkHealth().json()}""")
            append(""","timeline":[${events.joinToString(",") { it.reportJson() }}]""")
            append(""","network":[${networkPage.transactions.joinToString(",") { it.summaryJson() }}]""")
            append('}')
        },
        ContentType.Application.Json,
    )
}
