/*
 * Answers an authenticated request for endpoint details with one JSON object. A request without a
 * bearer session gets 401 and an AUTH_REQUIRED body. Otherwise the handler starts from the server
 * metadata JSON and appends the bound endpoint, the redaction field names, the composer settings
 * and the capture categories. It builds the JSON by string concatenation and escapes each string
 * value with escapeJson.
 */
package io.devconsole.server.ktor

import io.devconsole.security.RedactionPolicy
import io.devconsole.server.api.Endpoint
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionAuthority
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.endpointInfoRoute(
  sessionAuthority: SessionAuthority,
  boundEndpoint: () -> Endpoint?,
  redactionPolicy: RedactionPolicy,
  composerAllowedHosts: Set<String>,
  metadata: ServerMetadata,
  composerEnabled: Boolean,
) {
  val header = call.request.headers[HttpHeaders.Authorization]
  // The request is rejected when bearerSession returns null for the raw Authorization header,
  // including when the header is absent.
  if (sessionAuthority.bearerSession(header) == null) {
    call.respondText("""{"code":"AUTH_REQUIRED"}""", status = HttpStatusCode.Unauthorized)
    return
  }

  val endpoint = boundEndpoint()
  // With no bound endpoint the field is the JSON literal null. The port is written unquoted and
  // the binding mode as its enum name.
  val endpointJson = endpoint?.let {
    """{"host":"${it.host.escapeJson()}","port":${it.port},"bindingMode":"${it.bindingMode.name}"}"""
  } ?: "null"
  val redactionJson =
    redactionPolicy.sensitiveFieldNames.joinToString(
      prefix = """{"sensitiveFieldNames":[""",
      postfix = "]}",
      separator = ",",
    ) { field -> "\"${field.escapeJson()}\"" }
  // Hosts are sorted so the array order is stable whatever the set order, e.g. {"b","a"} gives
  // ["a","b"].
  val allowedHostsJson =
    composerAllowedHosts.sorted().joinToString(
      prefix = "[",
      postfix = "]",
      separator = ",",
    ) { host -> "\"${host.escapeJson()}\"" }
  // The brackets are added when the body is assembled, so an empty list becomes [].
  val captureCategories =
    metadata.captureCategories.joinToString(separator = ",") { category -> "\"${category.escapeJson()}\"" }

  // Metadata JSON with its closing brace removed, so further fields can be appended.
  val base = metadata.json().dropLast(1)
  // This relies on json() ending in its closing brace. Each appended field starts with a comma and
  // the last one closes the object.
  val body = base +
    ""","endpoint":$endpointJson""" +
    ""","redaction":$redactionJson""" +
    ""","composer":{"enabled":$composerEnabled,"allowedHosts":$allowedHostsJson}""" +
    ""","captureCategories":[$captureCategories]}"""
  call.respondText(body, ContentType.Application.Json)
}
