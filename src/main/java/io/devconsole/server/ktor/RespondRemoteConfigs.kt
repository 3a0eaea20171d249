/*
 * Returns the remote config snapshots as a JSON list to a caller with a valid bearer session.
 * Authentication is checked first, then the "state" category, and only after both pass is the
 * snapshot supplier called.
 */
package io.devconsole.server.ktor

import io.devconsole.remoteconfig.RemoteConfigSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondRemoteConfigs(
    sessionAuthority: SessionAuthority,
    remoteConfigSnapshots: () -> List<RemoteConfigSnapshot>,
    app: Application,
    metadata: ServerMetadata,
) {
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    // Without a bearer session the caller gets 401, even when "state" is disabled.
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // Remote configs share the "state" category with feature flags, so disabling it turns off both
    // endpoints.
    if (!categoryEnabled(app, metadata, "state")) {
        call.respondCategoryDisabled("state")
        return
    }
    // Each snapshot writes its own JSON. An empty list gives {"data":[]}.
    call.respondText(
        """{"data":[${remoteConfigSnapshots().joinToString(",") { it.json() }}]}""",
        contentType = ContentType.Application.Json,
    )
}
