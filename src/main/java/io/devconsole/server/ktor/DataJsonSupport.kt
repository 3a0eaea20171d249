package io.devconsole.server.ktor

import io.devconsole.push.PushEvent
import io.devconsole.remoteconfig.RemoteConfigSnapshot
import io.devconsole.server.api.SessionCodeInfo
import io.devconsole.storage.api.StoredEvent
import io.devconsole.storage.api.StoredSession
import io.devconsole.timeline.Timeline
import java.util.UUID

/** Timeline severity of informational events written by the console itself. */
internal const val SEVERITY_INFO: Int = 4

/** Timeline severity of failures written by the console itself. */
internal const val SEVERITY_ERROR: Int = 6

/** Mock rule ids: 1 to 64 characters, starting with a letter or digit. */
internal val MOCK_RULE_ID: Regex = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

/** One stored run. */
internal fun StoredSession.json(): String = """{"id":${jsonText(id)},"startedAtMs":$startedAtMs}"""

/** A freshly issued session code, including the code itself. */
internal fun SessionCodeInfo.json(): String =
    """{"browserUrl":${jsonText(browserUrl)},"code":${jsonText(code)},"expiresAtEpochMs":$expiresAtEpochMs}"""

/** One remote-config provider's values. */
internal fun RemoteConfigSnapshot.json(): String =
    """{"provider":${jsonText(provider)},"fetchedAtEpochMs":$fetchedAtEpochMs,"values":${json(values)}}"""

/** One received or simulated push. */
@JvmName("pushEventJsonReceiver")
internal fun PushEvent.json(): String =
    """{"id":${jsonText(id)},"provider":${jsonText(provider)},"messageId":${jsonText(messageId)},"data":${json(data)},"source":${jsonText(source)},"receivedAtEpochMs":$receivedAtEpochMs}"""

@JvmName("pushEventJson")
internal fun json(event: PushEvent): String = event.json()

/** A state provider's mutator names as a JSON array. */
@JvmName("stateMutatorsJson")
internal fun List<String>.json(): String = joinToString(",", "[", "]") { jsonText(it) }

@JvmName("stateMutatorsJsonArg")
internal fun json(mutators: List<String>): String = mutators.json()

/** Records a feature-flag override on the timeline; [before] and [after] arrive redacted. */
internal suspend fun appendFlagOverride(timeline: Timeline, sessionId: String, key: String, before: String?, after: String?) {
    timeline.append(
        StoredEvent(
            id = UUID.randomUUID().toString(),
            wallTimeMs = System.currentTimeMillis(),
            monoTimeNs = System.nanoTime(),
            severity = SEVERITY_INFO,
            pluginId = "devconsole",
            type = "flag.override",
            summary = "Flag $key overridden",
            tagsJson = """{"key":${jsonText(key)},"before":${jsonText(before)},"after":${jsonText(after)},"sessionId":${jsonText(sessionId)}}""",
        ),
    )
}

/** `Name: value` lines to a map; blank input gives an empty map, a bad line throws IllegalArgumentException. */
internal fun parseMockRuleHeaders(raw: String?): Map<String, String> {
    val headers = LinkedHashMap<String, String>()
    raw.orEmpty().lines().filter { it.isNotBlank() }.forEach { line ->
        val colon = line.indexOf(':')
        val name = if (colon > 0) line.substring(0, colon).trim() else ""
        require(name.isNotEmpty() && name.none(Char::isWhitespace)) { "Malformed header line" }
        headers[name] = line.substring(colon + 1).trim()
    }
    return headers
}
