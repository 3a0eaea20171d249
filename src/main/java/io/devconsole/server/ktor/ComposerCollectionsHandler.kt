/*
 * Lists the stored composer collections as JSON for callers holding a bearer session. A missing or
 * unknown Authorization header gets 401 with AUTH_REQUIRED. Otherwise each collection is written
 * with its id and name escaped and its request reduced to redacted metadata.
 */
package io.devconsole.server.ktor

import io.devconsole.security.RedactionEngine
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listComposerCollections(
    sessionAuthority: SessionAuthority,
    composerCollections: RedactingComposerCollectionStore,
    redaction: RedactionEngine
) {
    if (sessionAuthority.bearerSession(call.request.headers[HttpHeaders.Authorization]) == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    // Entries are joined with commas inside the data array, so an empty store returns {"data":[]}.
    val json = composerCollections.collections().joinToString(",") { collection ->
        val requestJson = collection.request.toRedactedMetadata(redaction)
        """{"id":"${collection.id.escapeJson()}","name":"${collection.name.escapeJson()}","request":$requestJson}"""
    }
    call.respondText("""{"data":[$json]}""", ContentType.Application.Json)
}
