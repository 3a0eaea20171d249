/*
 * Returns the database names as JSON to a caller with a valid bearer session. Authorization is
 * checked first and answered with 401, then the inspection category is checked, and only then are
 * the names read.
 */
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

internal suspend fun RoutingContext.respondDatabaseNames(
    sessionAuthority: SessionAuthority,
    databaseEditable: Boolean,
    application: Application,
    metadata: ServerMetadata,
    databaseInspector: DatabaseInspector?,
) {
    if (sessionAuthority.bearerSession(call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!application.categoryEnabled(metadata, "inspection")) {
        call.respondCategoryDisabled("inspection")
        return
    }
    // The read runs on the IO dispatcher, and a missing inspector yields an empty list, giving a
    // body such as {"editable":false,"data":[]}.
    val names = withContext(Dispatchers.IO) { databaseInspector?.databases().orEmpty() }
    call.respondText(
        """{"editable":$databaseEditable,"data":[${names.joinToString(",") { """"${it.escapeJson()}"""" }}]}""",
        ContentType.Application.Json,
    )
}
