/*
 * Serves the dashboard index HTML with Cache-Control set to no-store, so it is not reused from
 * cache.
 */
package io.devconsole.server.ktor

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.serveIndexPage() {
    call.response.headers.append(HttpHeaders.CacheControl, "no-store")
    call.respondText(DashboardAssets.index(), ContentType.Text.Html)
}
