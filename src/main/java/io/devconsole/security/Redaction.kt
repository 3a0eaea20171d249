package io.devconsole.security

import io.devconsole.network.jsonEscaped
import io.devconsole.network.jsonQuoted
import java.util.Locale

/** Field names (headers, parameters, keys) whose values are never shown as captured. */
public data class RedactionPolicy(val sensitiveFieldNames: Set<String>) {
    public companion object {
        /** Common credential names, in the order the endpoint info lists them. */
        public fun default(): RedactionPolicy = RedactionPolicy(
            setOf(
                "authorization", "proxy-authorization", "cookie", "set-cookie", "x-api-key", "api_key",
                "password", "secret", "token", "access_token", "refresh_token", "client_secret",
            ),
        )
    }
}

/** Masks values under the policy's sensitive names, matched ignoring case. */
public class RedactionEngine(public val policy: RedactionPolicy = RedactionPolicy.default()) {
    private val names = policy.sensitiveFieldNames.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }

    /** Same keys in the same order; a sensitive key's value becomes [REDACTED]. */
    public fun redactFields(fields: Map<String, String>): Map<String, String> =
        fields.mapValuesTo(LinkedHashMap()) { (key, value) -> if (key.lowercase(Locale.ROOT) in names) MASK else value }

    /** The url with sensitive query parameter values masked (URL-encoded, so it stays a valid URL). */
    internal fun redactUrl(url: String): String {
        val start = url.indexOf('?').takeIf { it >= 0 } ?: return url
        val end = url.indexOf('#', start).takeIf { it >= 0 } ?: url.length
        val query = url.substring(start + 1, end).split('&').joinToString("&") { pair ->
            val name = pair.substringBefore('=')
            if ('=' in pair && decode(name).lowercase(Locale.ROOT) in names) "$name=%5BREDACTED%5D" else pair
        }
        return url.substring(0, start + 1) + query + url.substring(end)
    }

    private fun decode(value: String): String =
        runCatching { java.net.URLDecoder.decode(value, Charsets.UTF_8) }.getOrDefault(value)

    private companion object {
        const val MASK = "[REDACTED]"
    }
}

/**
 * Free text with the value of each `name=value`, `name: value` or `"name":"value"` pair masked where
 * [RedactionEngine.redactFields] masks it by name; a quoted value stays a valid JSON string.
 */
internal fun RedactionEngine.redactText(text: String): String {
    val out = StringBuilder()
    var last = 0
    var from = 0
    while (true) {
        val m = FIELD.find(text, from) ?: break
        val (keyQuote, key, _, raw) = m.destructured
        val valueStart = m.groups[4]!!.range.first
        val quoted = raw.startsWith('"')
        val value = if (quoted) raw.substring(1, raw.length - 1) else raw
        val masked = redactFields(mapOf(key to value)).getValue(key)
        if (masked == value) {
            from = valueStart
            continue
        }
        out.append(text, last, valueStart).append(if (quoted || keyQuote.isNotEmpty()) jsonQuoted(masked) else jsonEscaped(masked))
        last = m.range.last + 1
        from = last
    }
    return out.append(text, last, text.length).toString()
}

private val FIELD = Regex("""("?)([A-Za-z0-9_.-]+)\1(\s*[:=]\s*)("(?:[^"\\]|\\.)*"|(?:(?i:bearer|basic)\s+)?[^\s"&,;{}\[\]]+)""")
