/*
 * Answers a directory-listing request in a fixed order: a missing bearer session gives 401, a
 * disabled inspection category gives the category-disabled response, and only then is the
 * inspector queried. The blocking lookup runs on the IO dispatcher, and its result is either
 * written out as JSON or turned into a 404 body.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lists one directory level under the `root` parameter at the `path` query, or responds not found. */
internal suspend fun RoutingContext.respondFileListing(
    sessionAuthority: SessionAuthority,
    application: Application,
    metadata: ServerMetadata,
    fileInspector: FileInspector?,
) {
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!application.categoryEnabled(metadata, "inspection")) {
        call.respondCategoryDisabled("inspection")
        return
    }
    val relativePath = call.request.queryParameters["path"].orEmpty()
    // Without an inspector the ?. call yields null, so the request ends as NOT_FOUND below rather
    // than as an empty listing.
    val listing = withContext(Dispatchers.IO) {
        fileInspector?.list(call.parameters["root"].orEmpty(), relativePath)
    }
    if (listing != null) {
        call.respondText(listing.json(), ContentType.Application.Json)
    } else {
        call.respondText("""{"code":"NOT_FOUND"}""", status = HttpStatusCode.NotFound)
    }
}
