/*
 * Serves the dashboard stylesheet as text/css with Cache-Control set to no-store, so responses are
 * not cached.
 */
package io.devconsole.server.ktor

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondCss() {
    call.response.headers.append(HttpHeaders.CacheControl, "no-store")
    call.respondText(DashboardAssets.css(), ContentType.Text.CSS)
}
