/*
 * Serves a file preview as JSON to callers that hold a valid bearer session, once the inspection
 * category is confirmed to be enabled. The preview is read on the IO dispatcher through
 * previewFile.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.FileInspector
import io.devconsole.server.api.FilePreviewData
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

internal suspend fun RoutingContext.handlePreview(sessionAuthority: SessionAuthority, application: Application, metadata: ServerMetadata, fileInspector: FileInspector?) {
    // Authorization is checked before the category, so a caller without a session gets 401 even
    // when inspection is disabled.
    if (bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(application, metadata, "inspection")) return respondCategoryDisabled(call, "inspection")
    val path = call.request.queryParameters["path"].orEmpty()
    // If previewFile returns null, an Unavailable preview takes its place, so the caller still
    // gets a JSON body with the default success status.
    val preview = withContext(Dispatchers.IO) { previewFile(fileInspector, path) } ?: FilePreviewData.Unavailable("Inspector is not connected")
    call.respondText(json(preview), ContentType.Application.Json)
}
