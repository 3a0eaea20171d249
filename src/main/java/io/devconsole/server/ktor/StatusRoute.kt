/*
 * Returns a JSON status snapshot to a caller holding a valid bearer session. The snapshot combines
 * app metadata, mock engine state, SDK health, per-status network counts and session integrity.
 * The body is built by string templating: helper functions supply ready JSON fragments, and only
 * the status map keys are escaped here.
 */
package io.devconsole.server.ktor

import io.devconsole.mocks.MockEngine
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.server.api.SdkHealthSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.SessionFeatureFlags
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun statusRoute(
    routing: RoutingContext,
    sessionAuthority: SessionAuthority,
    sdkHealth: () -> SdkHealthSnapshot,
    networkTransactions: NetworkTransactionStore,
    metadata: ServerMetadata,
    mockEngine: MockEngine,
    featureFlags: SessionFeatureFlags,
    commandAuditLog: RedactingCommandAuditLog
) {
    val principal = bearerSession(sessionAuthority, routing.call.request.headers[HttpHeaders.Authorization])
    if (principal == null) {
        routing.call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // The snapshot's connectedPrincipals is replaced with the live count from sessionAuthority.
    // For example, 3 current principals give 3, whatever the supplier reported.
    val health = sdkHealth().copy(connectedPrincipals = sessionAuthority.principals().size)
    // Keys are escaped and values are inserted raw. For example, {200=5, 404=1} becomes
    // "200":5,"404":1, and an empty map later renders as {}.
    val distribution = networkTransactions.statusDistribution().entries.joinToString(",") { "\"${escapeJson(it.key)}\":${it.value}" }
    // Mock rule count is the size of the current rules list. A key's value is only as valid JSON
    // as the fragment its helper returns.
    val body = """{"app":${appJson(metadata)},"mocks":{"enabled":${mockEngine.isEnabled()},"ruleCount":${mockEngine.rules().size}},"sdkHealth":${json(health)},"networkStatusDistribution":{$distribution},"sessionIntegrity":${sessionIntegrityJson(mockEngine, featureFlags, commandAuditLog)}}"""
    routing.call.respondText(body, ContentType.Application.Json)
}
