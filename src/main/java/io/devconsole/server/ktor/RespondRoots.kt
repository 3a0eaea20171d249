/*
 * Returns the inspection root names to an authenticated caller, after the same session and
 * inspection-category checks as the directory listing. The roots are fetched on the IO dispatcher
 * and built by hand into a JSON object next to the editable flag.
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

/**
 * Responds with the inspector's root names as a JSON string array, together with whether
 * files may be edited.
 */
internal suspend fun RoutingContext.respondRoots(
    sessionAuthority: SessionAuthority,
    filesEditable: Boolean,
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
    // With no inspector the null result becomes an empty list, so the response still succeeds with
    // an empty data array.
    val roots = withContext(Dispatchers.IO) { fileInspector?.roots() }.orEmpty()
    // Each name is escaped and quoted, so roots a and b with editing off give
    // {"editable":false,"data":["a","b"]}.
    call.respondText(
        """{"editable":$filesEditable,"data":[${roots.joinToString(",") { "\"${it.escapeJson()}\"" }}]}""",
        ContentType.Application.Json,
    )
}
