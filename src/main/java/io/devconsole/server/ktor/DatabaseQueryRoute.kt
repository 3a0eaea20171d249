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

/** Queries the table named by the `table` parameter in the database named by the `name`
 * parameter, behind the session bearer gate; run on `Dispatchers.IO` because
 * [DatabaseInspector.query] may block. A missing inspector or an unknown name yields the
 * `404 NOT_FOUND` envelope. */
internal suspend fun RoutingContext.databaseQueryRoute(
    sessionAuthority: SessionAuthority,
    application: Application,
    metadata: ServerMetadata,
    databaseInspector: DatabaseInspector?,
) {
    // As in the listing route, auth precedes the category check, so without a bearer session the
    // answer is always 401.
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
    // The null-safe call folds a missing inspector and a null query result into one 404 branch
    // below.
    val query = withContext(Dispatchers.IO) {
        // Absent `name` or `table` parameters become empty strings; this route does not reject
        // them itself.
        databaseInspector?.query(
            call.parameters["name"] ?: "",
            call.parameters["table"] ?: "",
        )
    }
    if (query != null) {
        call.respondText(query.json(), ContentType.Application.Json)
    } else {
        call.respondText(
            """{"code":"NOT_FOUND"}""",
            status = HttpStatusCode.NotFound,
        )
    }
}
