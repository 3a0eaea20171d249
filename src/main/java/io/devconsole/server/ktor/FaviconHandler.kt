/*
 * Serves the dashboard favicon as WebP bytes from DashboardAssets, with Cache-Control set to
 * no-store so clients fetch it again on each request.
 */
package io.devconsole.server.ktor

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal class FaviconHandler {
    suspend operator fun invoke(routingContext: RoutingContext) {
        routingContext.call.response.headers.append(HttpHeaders.CacheControl, "no-store")
        routingContext.call.respondBytes(DashboardAssets.favicon(), ContentType("image", "webp"))
    }
}
