/*
 * Answers with a JSON object whose status is "auth_required", with the protocol version and the
 * JSON-escaped app display name; Ktor's default OK status is used.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.ServerMetadata
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondAuthRequired(metadata: ServerMetadata) {
    call.respondText(
        """{"status":"auth_required","protocolVersion":${metadata.protocolVersion},"appDisplayName":"${metadata.appDisplayName.escapeJson()}"}""",
        ContentType.Application.Json,
    )
}
