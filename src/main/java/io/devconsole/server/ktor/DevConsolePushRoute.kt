/*
 * Answers the push endpoint: after a bearer-session check and a check that the "push" category is
 * enabled, it returns the stored push events as a JSON array under "data".
 */
package io.devconsole.server.ktor

import io.devconsole.push.PushStore
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun pushRoute(
    sessionAuthority: SessionAuthority,
    pushStore: PushStore,
    application: Application,
    metadata: ServerMetadata,
    context: RoutingContext,
) {
    // Authentication is checked first, so a caller without a session gets 401 even when push is
    // disabled.
    if (bearerSession(sessionAuthority, context.call.request.headers[HttpHeaders.Authorization]) == null) {
        context.call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!application.categoryEnabled(metadata, "push")) {
        respondCategoryDisabled(context.call, "push")
        return
    }
    // Each event writes its own JSON; an empty store yields {"data":[]}.
    val events = pushStore.events().joinToString(",") { it.json() }
    context.call.respondText(
        """{"data":[$events]}""",
        ContentType.Application.Json,
    )
}
