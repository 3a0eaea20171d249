package io.devconsole.server.ktor

import io.devconsole.server.api.SdkHealthSnapshot
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.sdkHealthHandler(
    sessionAuthority: SessionAuthority,
    sdkHealth: () -> SdkHealthSnapshot,
) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // The generation count always comes from the session authority's principals, replacing
    // whatever the supplied snapshot held. Three principals give 3.
    val snapshot = sdkHealth().copy(
        activeServerGenerations = sessionAuthority.principals().size,
    )
    call.respondText(json(snapshot), ContentType.Application.Json)
}
