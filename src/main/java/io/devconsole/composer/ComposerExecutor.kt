package io.devconsole.composer

import io.devconsole.network.jsonQuoted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.Charset

/** Thrown when the permit check refuses a destination, the first one or a redirect target. */
public class ComposerDestinationRejectedException(public val destination: String) :
    RuntimeException("Composer destination rejected")

/** The final response after redirects; bodyText is null when empty or not text. */
public data class ComposerResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val bodyText: String?,
    val durationMs: Long?,
)

/** The outcome of one execution: requestMetadata is a JSON object of what was last sent, without header values. */
public data class ComposerExecution(val requestMetadata: String, val response: ComposerResponse)

/** Sends composer requests, following redirects itself so that every destination is checked. */
public class ComposerExecutor(private val transport: UrlConnectionComposerTransport) {
    /** Resolves and sends [request]; each destination must pass [permitsDestination]. */
    public suspend fun execute(request: ComposerRequest, permitsDestination: (String) -> Boolean): ComposerExecution {
        val resolved = request.resolve()
        return withContext(Dispatchers.IO) { follow(resolved, permitsDestination) }
    }

    private fun follow(first: ResolvedComposerRequest, permitsDestination: (String) -> Boolean): ComposerExecution {
        var current = first
        val startedAt = System.nanoTime()
        repeat(MAX_REDIRECTS + 1) {
            if (!permitsDestination(current.url)) throw ComposerDestinationRejectedException(current.url)
            val response = transport.send(current)
            val location = response.headers.entries.firstOrNull { it.key.equals("Location", ignoreCase = true) }?.value
            if (response.statusCode !in REDIRECT_CODES || location == null) {
                val durationMs = (System.nanoTime() - startedAt) / 1_000_000
                return ComposerExecution(metadata(current), response.copy(durationMs = durationMs))
            }
            val target = requireHttpUrl(URI(current.url).resolve(location.trim()).toString())
            // As browsers do: 303, and 301/302 after POST, continue as a GET without body.
            val toGet = response.statusCode == 303 || (response.statusCode in 301..302 && current.method == "POST")
            current = if (toGet) current.copy(method = "GET", url = target, bodyText = null) else current.copy(url = target)
        }
        throw IOException("too many redirects")
    }

    private fun metadata(request: ResolvedComposerRequest): String =
        """{"method":${jsonQuoted(request.method)},"url":${jsonQuoted(request.url)},""" +
            """"headerNames":[${request.headers.keys.joinToString(",") { jsonQuoted(it) }}],""" +
            """"bodyBytes":${request.bodyText?.toByteArray()?.size ?: 0}}"""

    private companion object {
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        const val MAX_REDIRECTS = 5
    }
}

/** One HTTP exchange over HttpURLConnection; never follows redirects. */
public class UrlConnectionComposerTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 30_000,
) {
    /** Sends [request] and reads the response, the body capped at 1 MiB. Blocking. */
    public fun send(request: ResolvedComposerRequest): ComposerResponse {
        val connection = URI(request.url).toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // HttpURLConnection would turn a GET with output into a POST, so GET and HEAD send no body.
            val body = request.bodyText?.takeIf { request.method != "GET" && request.method != "HEAD" }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val headers = connection.headerFields.entries
                .filter { it.key != null }
                .associate { (name, values) -> name to values.joinToString(", ") }
            val stream: InputStream? = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readNBytes(MAX_BODY_BYTES) } ?: ByteArray(0)
            return ComposerResponse(status, headers, text(bytes, connection.contentType), durationMs = null)
        } finally {
            connection.disconnect()
        }
    }

    private fun text(bytes: ByteArray, contentType: String?): String? {
        if (bytes.isEmpty()) return null
        val type = contentType?.lowercase().orEmpty()
        val textual = type.isEmpty() || type.startsWith("text/") || listOf("json", "xml", "javascript", "urlencoded").any { it in type }
        if (!textual) return null
        val charset = Regex("charset=\"?([^\";]+)").find(type)?.groupValues?.get(1)
            ?.let { runCatching { Charset.forName(it.trim()) }.getOrNull() } ?: Charsets.UTF_8
        return String(bytes, charset)
    }

    private companion object {
        const val MAX_BODY_BYTES = 1 shl 20
    }
}
