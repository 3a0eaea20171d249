/*
 * Sends the dashboard script as JavaScript text and tells clients not to cache it.
 */
package io.devconsole.server.ktor

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondDashboardJs() {
    // With no-store, a browser should fetch the current script each time.
    call.response.headers.append(HttpHeaders.CacheControl, "no-store")
    call.respondText(DashboardAssets.js(), ContentType.Text.JavaScript)
}
