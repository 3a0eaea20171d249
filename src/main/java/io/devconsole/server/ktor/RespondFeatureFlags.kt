/*
 * Returns every feature flag of the session as JSON, after a bearer session check and a check that
 * the "state" category is enabled. The response body is built by hand from strings, with each text
 * field escaped.
 */
package io.devconsole.server.ktor

import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.devconsole.state.SessionFeatureFlags
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondFeatureFlags(
    sessionAuthority: SessionAuthority,
    featureFlags: SessionFeatureFlags,
    app: Application,
    metadata: ServerMetadata,
) {
    // The Authorization header may be absent, and then the value passed here is null.
    val session = bearerSession(sessionAuthority, call.request.headers[HttpHeaders.Authorization])
    if (session == null) {
        call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
        return
    }
    if (!categoryEnabled(app, metadata, "state")) {
        call.respondCategoryDisabled("state")
        return
    }
    // "value" is read live through featureFlags.value(key), separate from "defaultValue". "type"
    // is the enum name without escaping, and "mutable" is written as a bare boolean. No flags
    // gives {"data":[]}.
    val data = featureFlags.flags().joinToString(",") { flag ->
        """{"key":"${flag.key.escapeJson()}","description":"${flag.description.escapeJson()}",""" +
            """"type":"${flag.type.name}","value":"${featureFlags.value(flag.key).escapeJson()}",""" +
            """"defaultValue":"${flag.defaultValue.escapeJson()}","source":"${flag.source.escapeJson()}",""" +
            """"mutable":${flag.mutable},"allowedValues":[${flag.allowedValues.joinToString(",") { """"${it.escapeJson()}"""" }}]}"""
    }
    call.respondText("""{"data":[$data]}""", contentType = ContentType.Application.Json)
}
