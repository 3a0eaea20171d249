/*
 * Builds JSON text by hand for the values the server sends. Every string goes through jsonText,
 * which quotes and escapes it or writes null. Numbers, booleans and nested objects made by these
 * same functions are inserted raw. Several functions come in pairs, a top-level form and an
 * extension that delegates to it. sessionIntegrityJson reads the mock engine, feature flags and
 * audit log at the moment it is called.
 */
package io.devconsole.server.ktor

import io.devconsole.api.CaptureRule
import io.devconsole.mocks.MockAction
import io.devconsole.mocks.MockEngine
import io.devconsole.mocks.MockRule
import io.devconsole.mocks.MockRuleStats
import io.devconsole.mocks.MockScope
import io.devconsole.network.jsonEscaped
import io.devconsole.server.api.CommandAuditResult
import io.devconsole.server.api.DatabaseQueryResult
import io.devconsole.server.api.DatabaseTableListing
import io.devconsole.server.api.FileListing
import io.devconsole.server.api.FilePreviewData
import io.devconsole.server.api.SdkHealthSnapshot
import io.devconsole.server.api.ServerMetadata
import io.devconsole.state.SessionFeatureFlags

/**
 * The body of a JSON string, without the quotes: escapes `"`, `\`, every control character and
 * U+2028/U+2029.
 */
internal fun escapeJson(value: String): String = jsonEscaped(value)

/**
 * The extension and the top-level function would compile to the same static JVM signature in this
 * file's class, so the extension gets its own JVM name.
 */
@JvmName("escapeJsonExt")
internal fun String.escapeJson(): String = escapeJson(this)

/** A quoted, escaped JSON string, or `null`. */
internal fun jsonText(value: String?): String = if (value == null) "null" else "\"${escapeJson(value)}\""

/**
 * Null elements become JSON null; for example, ["a", null] gives ["a",null], and an empty list
 * gives [].
 */
private fun jsonTextArray(values: List<String?>): String = values.joinToString(",", "[", "]") { jsonText(it) }

internal fun json(rule: CaptureRule): String =
    """{"id":${jsonText(rule.id)},"host":${jsonText(rule.host)},"method":${jsonText(rule.method)},""" +
        """"pathPrefix":${jsonText(rule.pathPrefix)},"enabled":${rule.enabled}}"""

/**
 * This when is an expression and must cover every preview type, so a new preview type must be
 * given a shape here before the code compiles.
 */
internal fun json(preview: FilePreviewData): String = when (preview) {
    is FilePreviewData.Unavailable -> """{"kind":"UNAVAILABLE","reason":${jsonText(preview.reason)}}"""
    is FilePreviewData.Text -> """{"kind":"TEXT","content":${jsonText(preview.content)}}"""
}

internal fun json(snapshot: SdkHealthSnapshot): String =
    """{"activeServerGenerations":${snapshot.activeServerGenerations},"connectedPrincipals":${snapshot.connectedPrincipals}}"""

/**
 * Has a distinct JVM name for the same signature reason as escapeJsonExt.
 */
@JvmName("sdkHealthJson")
internal fun SdkHealthSnapshot.json(): String = json(this)

/** A `{"key":"value"}` object of state values. */
internal fun json(values: Map<String, String>): String =
    values.entries.joinToString(",", "{", "}") { "${jsonText(it.key)}:${jsonText(it.value)}" }

/**
 * Has a distinct JVM name so it does not clash with the top-level json(Map) on the JVM.
 */
@JvmName("stateValuesJson")
internal fun Map<String, String>.json(): String = json(this)

/** The app facts only; the endpoint route appends endpoint, redaction, composer and categories. */
internal fun ServerMetadata.json(): String =
    """{"appDisplayName":${jsonText(appDisplayName)},"protocolVersion":$protocolVersion,"buildVariant":${jsonText(buildVariant)}}"""

/** The JSON object embedded under `"app"`. */
internal fun appJson(metadata: ServerMetadata): String = metadata.json()

internal fun DatabaseTableListing.json(): String =
    """{"database":${jsonText(database)},"tables":${jsonTextArray(tables)}}"""

/** The members of a query-result object, without braces. */
internal fun jsonFields(result: DatabaseQueryResult): String =
    """"columns":${jsonTextArray(result.columns)},"rows":${result.rows.joinToString(",", "[", "]") { jsonTextArray(it) }}"""

/**
 * The members are kept separate in jsonFields so other callers can place them inside a larger
 * object.
 */
internal fun DatabaseQueryResult.json(): String = "{${jsonFields(this)}}"

/**
 * Each entry writes directory as a raw boolean and sizeBytes as a raw number.
 */
internal fun FileListing.json(): String =
    """{"root":${jsonText(root)},"path":${jsonText(path)},"entries":""" +
        entries.joinToString(",", "[", "]") {
            """{"name":${jsonText(it.name)},"directory":${it.directory},"sizeBytes":${it.sizeBytes}}"""
        } + "}"

/**
 * scope.name is quoted without escaping, and stats is nested as its own object after the rule's
 * fields.
 */
internal fun MockRule.json(stats: MockRuleStats): String =
    """{"id":${jsonText(id)},"priority":$priority,"method":${jsonText(method)},"scheme":${jsonText(scheme)},""" +
        """"host":${jsonText(host)},"path":${jsonText(path)},"scope":"${scope.name}","enabled":$enabled,""" +
        """"action":${actionJson(action)},"sourceBodySnapshot":${jsonText(sourceBodySnapshot)},""" +
        """"stats":{"hits":${stats.hits},"lastHitEpochMs":${stats.lastHitEpochMs}}}"""

/**
 * Delay nests its inner action recursively. For example, a 100 ms delay around a static 200
 * response gives
 * {"type":"DELAY","delayMs":100,"action":{"type":"STATIC_RESPONSE","statusCode":200,...}}.
 */
private fun actionJson(action: MockAction): String = when (action) {
    is MockAction.StaticResponse ->
        """{"type":"STATIC_RESPONSE","statusCode":${action.statusCode},"body":${jsonText(action.body)},""" +
            """"headers":${json(action.headers)}}"""
    is MockAction.Delay -> """{"type":"DELAY","delayMs":${action.delayMs},"action":${actionJson(action.action)}}"""
}

/**
 * How far the session has been altered from outside: the mock switch, session-scoped mock rules,
 * overridden flags, the audit count and the last successful integrity reset. Read live.
 */
internal fun sessionIntegrityJson(
    mockEngine: MockEngine,
    featureFlags: SessionFeatureFlags,
    commandAuditLog: RedactingCommandAuditLog,
): String {
    // Only rules scoped to the session are listed, by id.
    val sessionRules = mockEngine.rules().filter { it.scope == MockScope.SESSION }.map { it.id }
    // A flag counts as overridden when its current value differs from its default.
    val overridden = featureFlags.flags().filter { featureFlags.value(it.key) != it.defaultValue }.map { it.key }
    // The log is read once, so the event count and the last reset come from the same list.
    val events = commandAuditLog.events()
    // The last matching event in the list is used; a failed reset is ignored. With no successful
    // reset, the null timestamp is written as JSON null.
    val lastReset = events.lastOrNull {
        it.commandType == "session.integrity.reset" && it.result == CommandAuditResult.SUCCESS
    }?.timestampEpochMs
    return """{"mocksEnabled":${mockEngine.isEnabled()},"sessionMockRules":${jsonTextArray(sessionRules)},""" +
        """"overriddenFlags":${jsonTextArray(overridden)},"auditEventCount":${events.size},"lastResetAtEpochMs":$lastReset}"""
}
