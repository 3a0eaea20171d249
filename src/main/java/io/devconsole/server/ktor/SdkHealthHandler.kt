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
    // connectedPrincipals is replaced with the live principal count from the session authority;
    // the other fields are the supplied snapshot's.
    val snapshot = sdkHealth().copy(
        connectedPrincipals = sessionAuthority.principals().size,
    )
    call.respondText(json(snapshot), ContentType.Application.Json)
}
