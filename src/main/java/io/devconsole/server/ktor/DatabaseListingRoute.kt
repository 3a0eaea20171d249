package io.devconsole.server.ktor

import io.devconsole.server.api.DatabaseInspector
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

/** Lists the tables of the database named by the `name` parameter, behind the session bearer
 * gate; run on `Dispatchers.IO` because [DatabaseInspector.tables] may block — same shape as
 * [databaseQueryRoute]. A missing inspector or an unknown name yields the `404 NOT_FOUND`
 * envelope. */
internal suspend fun RoutingContext.databaseListingRoute(
    sessionAuthority: SessionAuthority,
    application: Application,
    metadata: ServerMetadata,
    databaseInspector: DatabaseInspector?,
) {
    // Auth is checked before the category, so an unauthenticated caller gets 401 without learning
    // whether inspection is enabled.
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // The `"inspection"` category gates database routes; when it is off this route answers
    // with the category-disabled response.
    if (!application.categoryEnabled(metadata, "inspection")) {
        call.respondCategoryDisabled("inspection")
        return
    }
    // A null inspector and a null listing both end as null here, sharing the 404 branch.
    val listing = withContext(Dispatchers.IO) {
        // A missing `name` is passed on as an empty string; the inspector, not this route, decides
        // its outcome.
        databaseInspector?.tables(call.parameters["name"] ?: "")
    }
    if (listing != null) {
        call.respondText(listing.json(), ContentType.Application.Json)
    } else {
        call.respondText(
            """{"code":"NOT_FOUND"}""",
            status = HttpStatusCode.NotFound,
        )
    }
}
