/*
 * Turns the composer form into a ComposerRequest and keeps its credentials out of everything
 * recorded about it. secretValues pulls the literal credentials out of a request. Each recorded or
 * exported copy first masks those literals, longest first, and then lets the RedactionEngine apply
 * its name-based rules. recordComposerCapture uses this to store one NetworkTransaction and one
 * timeline event per send, and both share a single redacted URL. toRedactedMetadata produces the
 * same redacted view as JSON. Each small URL helper comes as a plain function plus a String
 * extension under a separate JVM name.
 */
package io.devconsole.server.ktor

import io.devconsole.composer.ComposerBodyType
import io.devconsole.composer.ComposerCollection
import io.devconsole.composer.ComposerCollectionStore
import io.devconsole.composer.ComposerRequest
import io.devconsole.composer.ComposerResponse
import io.devconsole.composer.ResolvedComposerRequest
import io.devconsole.network.BodyPreview
import io.devconsole.network.CapturedRequest
import io.devconsole.network.CapturedResponse
import io.devconsole.network.CapturedUrl
import io.devconsole.network.NetworkCapture
import io.devconsole.network.NetworkTransaction
import io.devconsole.network.NetworkTransactionStore
import io.devconsole.security.RedactionEngine
import io.devconsole.security.redactText
import io.devconsole.storage.api.StoredEvent
import io.devconsole.timeline.Timeline
import io.ktor.http.Parameters
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/** The methods the composer can send (those HttpURLConnection supports). */
internal val COMPOSER_METHODS: Set<String> = setOf("GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS")

/**
 * Plain-text replacement used for headers, bodies and failure text. URLs get the percent-encoded
 * form of the same text instead, in redactUrl, because square brackets are not legal in most URL
 * parts.
 */
private const val MASK = "[REDACTED]"
/**
 * Matched anywhere in a lower-cased header name or a decoded query name, not as a whole word. So
 * "x-api-key", "refresh_token" and "authorization-hint" all match, and their values are collected
 * as secrets.
 */
private val SECRET_NAME = Regex("token|secret|key|password|auth", RegexOption.IGNORE_CASE)

/** True only for a parsable http(s) URL with a host. */
internal fun isHttpUrl(url: String): Boolean = runCatching {
    // java.net.URI throws on malformed input, and runCatching turns that into false. A relative
    // URL has a null scheme, and the null-safe equals returns false for it, so "/path" and
    // "example/x" both yield false.
    val uri = URI(url)
    (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) && !uri.host.isNullOrBlank()
}.getOrDefault(false)

/**
 * This extension and the function above would both compile to the same static isHttpUrl(String)
 * method on the file class. The JvmName gives the extension a distinct JVM name, and the other
 * receiver variants here follow the same pattern.
 */
@JvmName("isHttpUrlReceiver")
internal fun String.isHttpUrl(): Boolean = isHttpUrl(this)

/** The lower-cased host of [url], or "" when there is none. */
internal fun hostOrEmpty(url: String): String = runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull().orEmpty()

@JvmName("hostOrEmptyReceiver")
internal fun String.hostOrEmpty(): String = hostOrEmpty(this)

/** [url] cut at its first `?` or `#`, so query values stay out of logs. */
internal fun withoutQuery(url: String): String = url.takeWhile { it != '?' && it != '#' }

@JvmName("withoutQueryReceiver")
internal fun String.withoutQuery(): String = withoutQuery(this)

/** Literal secrets [request] carries (credential headers, cookies, URL password, secret-named query values), for masking. */
internal fun secretValues(request: ComposerRequest): Set<String> {
    // Collected in a list first, so that duplicates and too-short values can be removed together
    // at the end.
    val values = mutableListOf<String>()
    // Header names are compared lower-cased. For the two authorization headers both the whole
    // value and the part after the first space are kept, so "Bearer abc123" contributes "Bearer
    // abc123" and "abc123". A value with no space yields "" for the second entry, which the length
    // filter drops. For Cookie, "a=12345; b=xyz" contributes "12345" and "xyz".
    request.headers.forEach { (name, value) ->
        when (val lower = name.lowercase(Locale.ROOT)) {
            "authorization", "proxy-authorization" -> values += listOf(value, value.substringAfter(' ', ""))
            "cookie" -> value.split(';').forEach { values += it.substringAfter('=', "") }
            else -> if (SECRET_NAME.containsMatchIn(lower)) values += value
        }
    }
    // An unparsable URL skips the URL checks; any header secrets found so far are still returned.
    runCatching { URI(request.url) }.getOrNull()?.let { uri ->
        uri.rawUserInfo?.substringAfter(':', "")?.let { values += listOf(it, decode(it)) }
        // Each pair is tested by its decoded name, and a matching value is kept raw and decoded.
        // For example, "api%5Fkey=a%2Bb12" decodes its name to "api_key" and gives "a%2Bb12" and
        // "a+b12". A pair without '=' gives "", which is dropped.
        uri.rawQuery?.split('&')?.forEach { pair ->
            if (SECRET_NAME.containsMatchIn(decode(pair.substringBefore('=')))) pair.substringAfter('=', "").let { values += listOf(it, decode(it)) }
        }
    }
    // Values are trimmed, and any under four characters are dropped, so those are never masked.
    // The LinkedHashSet removes duplicates and keeps first-seen order.
    return values.map { it.trim() }.filterTo(LinkedHashSet()) { it.length >= 4 }
}

@JvmName("secretValuesReceiver")
internal fun ComposerRequest.secretValues(): Set<String> = secretValues(this)

/**
 * URLDecoder throws IllegalArgumentException on a bad escape such as "%zz", and the raw text is
 * returned in that case. A '+' decodes to a space.
 */
private fun decode(value: String): String = runCatching { URLDecoder.decode(value, Charsets.UTF_8) }.getOrDefault(value)

/** The composer form (method, url, headers, body, bodyType) as a request; null when a field is missing or malformed. */
internal fun Parameters.toComposerRequestOrNull(): ComposerRequest? {
    // The method is trimmed and upper-cased, so "post " becomes "POST". It is not checked against
    // COMPOSER_METHODS here.
    val method = this["method"]?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
    // The URL only has to be non-blank here; isHttpUrl is not applied.
    val url = this["url"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A malformed header line makes parseMockRuleHeaders throw, which turns the whole form into
    // null. Missing or blank headers give an empty map.
    val headers = runCatching { parseMockRuleHeaders(this["headers"]) }.getOrNull() ?: return null
    // The body is kept exactly as sent, whitespace included; only an absent or empty field counts
    // as no body.
    val body = this["body"]?.takeIf { it.isNotEmpty() }
    // A bodyType that names no ComposerBodyType, compared case-insensitively, returns null from
    // the whole function through the inner return. An absent or blank bodyType falls back to TEXT
    // when there is a body, otherwise NONE.
    val bodyType = this["bodyType"]?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { raw -> ComposerBodyType.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: return null }
        ?: if (body != null) ComposerBodyType.TEXT else ComposerBodyType.NONE
    return ComposerRequest(method = method, url = url, headers = headers, bodyText = body, bodyType = bodyType)
}

/**
 * Longest secrets are replaced first, so a secret containing another is masked whole. With "Bearer
 * abc123" and "abc123" the header becomes "[REDACTED]", not "Bearer [REDACTED]". Blank entries are
 * skipped, because replacing an empty string inserts the mask between every character.
 */
private fun mask(text: String, secrets: Collection<String>, replacement: String): String =
    secrets.filter { it.isNotBlank() }.sortedByDescending { it.length }.fold(text) { acc, secret -> acc.replace(secret, replacement) }

/** Masks the [secrets], then the values of sensitive name/value pairs in free text. */
private fun redactText(text: String, secrets: Collection<String>, redaction: RedactionEngine?): String =
    mask(text, secrets, MASK).let { redaction?.redactText(it) ?: it }

/** Masks the [secrets] (URL-encoded mask) and the sensitive query values of [url]. */
private fun redactUrl(url: String, secrets: Collection<String>, redaction: RedactionEngine?): String =
    mask(url, secrets, "%5BREDACTED%5D").let { redaction?.redactUrl(it) ?: it }

/**
 * Each value is masked literally first, and then the engine redacts by header name; keys are left
 * unchanged.
 */
private fun redactHeaders(headers: Map<String, String>, secrets: Collection<String>, redaction: RedactionEngine?): Map<String, String> =
    headers.mapValues { mask(it.value, secrets, MASK) }.let { redaction?.redactFields(it) ?: it }

/**
 * A null body becomes BodyPreview.None, while an empty string still becomes a Text preview.
 */
private fun bodyPreview(text: String?, secrets: Collection<String>, redaction: RedactionEngine?): BodyPreview =
    text?.let { BodyPreview.Text(redactText(it, secrets, redaction)) } ?: BodyPreview.None

/**
 * Records one redacted composer transaction and a timeline event carrying [correlationId]. Never
 * throws, except on cancellation.
 */
internal suspend fun recordComposerCapture(
    request: ResolvedComposerRequest,
    sensitiveValues: Set<String>,
    response: ComposerResponse?,
    failure: Throwable?,
    correlationId: String,
    sessionId: String,
    startedAtEpochMs: Long,
    networkTransactions: NetworkTransactionStore?,
    timeline: Timeline?,
    redaction: RedactionEngine?,
) {
    // Everything up to the timeline append sits in one try block, so an exception while building
    // or recording the transaction also skips the timeline event.
    try {
        // Computed once and reused for the stored request and the timeline summary, so both show
        // the same masked URL.
        val url = redactUrl(request.url, sensitiveValues, redaction)
        // The text is the exception's simple class name joined to its message, for example
        // "SocketTimeoutException: Read timed out", or just the class name when the message is
        // null. It is then masked and redacted like any other text.
        val failureText = failure?.let { redactText(listOfNotNull(it::class.java.simpleName, it.message).joinToString(": "), sensitiveValues, redaction) }
        val capture = NetworkCapture(
            request = CapturedRequest(
                method = request.method,
                url = CapturedUrl(url),
                headers = redactHeaders(request.headers, sensitiveValues, redaction),
                body = bodyPreview(request.bodyText, sensitiveValues, redaction),
                correlationId = correlationId,
            ),
            response = response?.let {
                // Response headers and body are masked with the secrets taken from the request, so
                // a request token the server echoes back is masked too.
                CapturedResponse(it.statusCode, redactHeaders(it.headers, sensitiveValues, redaction), bodyPreview(it.bodyText, sensitiveValues, redaction))
            },
            failure = failureText,
        )
        // The id is generated even when networkTransactions is null, and it still appears in the
        // timeline tags.
        val transactionId = UUID.randomUUID().toString()
        // The end time is read at recording, after the redaction work above, while the start time
        // comes from the caller.
        networkTransactions?.record(NetworkTransaction(transactionId, sessionId, startedAtEpochMs, System.currentTimeMillis(), capture))
        // The suffix depends only on whether a response exists, for example " -> 404". A null
        // response reads " failed" even when failure is also null, while severity and type below
        // depend on failure alone.
        val outcome = response?.let { " -> ${it.statusCode}" } ?: " failed"
        timeline?.append(
            StoredEvent(
                id = UUID.randomUUID().toString(),
                wallTimeMs = startedAtEpochMs,
                monoTimeNs = System.nanoTime(),
                severity = if (failure != null) SEVERITY_ERROR else SEVERITY_INFO,
                pluginId = "composer",
                type = if (failure != null) "composer.failure" else "composer.request",
                summary = "${request.method} ${withoutQuery(url)}$outcome",
                correlationId = correlationId,
                tagsJson = """{"transactionId":${jsonText(transactionId)},"statusCode":${response?.statusCode},"error":${jsonText(failureText)}}""",
            ),
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. CancellationException is an
        // Exception, and the next catch would otherwise swallow it.
        throw cancelled
    } catch (ignored: Exception) {
        // Recording is best effort; the caller's audit entry must still follow.
    }
}

/** The request as JSON with the url, header values and body redacted. */
internal fun ComposerRequest.toRedactedMetadata(redaction: RedactionEngine): String {
    // Secrets are recomputed from this request itself, so the output depends on no caller-supplied
    // set.
    val secrets = secretValues(this)
    return """{"method":${jsonText(method)},"url":${jsonText(redactUrl(url, secrets, redaction))},""" +
        """"headers":${json(redactHeaders(headers, secrets, redaction))},"bodyType":${jsonText(bodyType.name)},""" +
        """"body":${jsonText(bodyText?.let { redactText(it, secrets, redaction) })}}"""
}

/** Saved composer collections, with sensitive header values redacted on the way out. */
internal class RedactingComposerCollectionStore(private val delegate: ComposerCollectionStore, private val redaction: RedactionEngine) {
    /**
     * Each call reads the delegate again and returns copies whose header values pass through
     * redactFields by name. URL and body are copied as stored.
     */
    fun collections(): List<ComposerCollection> =
        delegate.collections().map { it.copy(request = it.request.copy(headers = redaction.redactFields(it.request.headers))) }
}
