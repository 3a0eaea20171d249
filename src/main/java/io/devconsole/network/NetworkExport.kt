/*
 * Renders captured network transactions as HAR, Postman collection or curl text, building the JSON
 * by hand with string templates in which every string value passes through jsonQuoted. Each
 * renderer passes the URL through redactUrl and the headers through redactFields before writing
 * them, so masking is applied at export time. harEntry assembles one HAR entry from small helpers
 * that derive the timing, the query list, the body sizes and the content types.
 */
package io.devconsole.network

import io.devconsole.security.RedactionEngine
import java.net.URLDecoder
import java.time.Instant

/** HAR, Postman and curl renderings of captures; header and sensitive query values are redacted. */
public object NetworkExport {
    private const val POSTMAN_SCHEMA = "https://schema.getpostman.com/json/collection/v2.1.0/collection.json"
    private val PLAIN_WORD = Regex("[A-Za-z0-9_./:@%+=,-]+")

    /** A HAR 1.2 document with one entry per transaction, in list order. */
    public fun toHarTransactions(transactions: List<NetworkTransaction>, redaction: RedactionEngine): String =
        transactions.joinToString(",", """{"log":{"version":"1.2","creator":{"name":"devconsole","version":"1.0"},"entries":[""", "]}}") {
            // The prefix and suffix are written even for an empty list, so no transactions still
            // gives a valid document with an empty entries array.
            harEntry(it, redaction)
        }

    /** A Postman Collection v2.1 document with one item per transaction. */
    public fun toPostman(transactions: List<NetworkTransaction>, redaction: RedactionEngine): String =
        transactions.joinToString(",", """{"info":{"name":"devconsole network export","schema":"$POSTMAN_SCHEMA"},"item":[""", "]}") {
            val request = it.capture.request
            // The item name and the raw URL share this redacted URL, so masked query values look
            // the same in both.
            val url = redaction.redactUrl(request.url.display)
            val headers = redaction.redactFields(request.headers).entries.joinToString(",") { (k, v) ->
                """{"key":${jsonQuoted(k)},"value":${jsonQuoted(v)}}"""
            }
            // Only text bodies are exported; a Binary or None body leaves out the body key
            // entirely.
            val body = (request.body as? BodyPreview.Text)?.let { b -> ""","body":{"mode":"raw","raw":${jsonQuoted(b.value)}}""" }.orEmpty()
            """{"name":${jsonQuoted("${request.method} $url")},"request":{"method":${jsonQuoted(request.method)},""" +
                """"header":[$headers],"url":{"raw":${jsonQuoted(url)}}$body}}"""
        }

    /** One POSIX shell curl command that repeats the captured request. */
    public fun toCurl(capture: NetworkCapture, redaction: RedactionEngine): String = buildString {
        val request = capture.request
        append("curl -X ").append(shellQuoted(request.method)).append(' ').append(shellQuoted(redaction.redactUrl(request.url.display)))
        // Each header is quoted whole as "Name: value", so a space or quote in the value stays
        // inside one -H argument.
        redaction.redactFields(request.headers).forEach { (k, v) -> append(" -H ").append(shellQuoted("$k: $v")) }
        (request.body as? BodyPreview.Text)?.let { append(" --data-raw ").append(shellQuoted(it.value)) }
    }

    private fun harEntry(transaction: NetworkTransaction, redaction: RedactionEngine): String {
        val capture = transaction.capture
        val request = capture.request
        val response = capture.response
        val url = redaction.redactUrl(request.url.display)
        // Elapsed time in milliseconds, clamped at zero, and zero while in flight; for example,
        // started 1000 and completed 1250 gives 250.
        val time = transaction.completedAtEpochMs?.let { (it - transaction.startedAtEpochMs).coerceAtLeast(0) } ?: 0
        // The query is read from the redacted URL, from the first '?' up to '#', with empty pieces
        // dropped; for "?a=1&&b#x" this gives a=1 and b with an empty value.
        val query = url.substringAfter('?', "").substringBefore('#').split('&').filter { it.isNotEmpty() }.joinToString(",") {
            nameValue(decode(it.substringBefore('=')), decode(it.substringAfter('=', "")))
        }
        val requestType = contentType(request.headers)
        val postData = (request.body as? BodyPreview.Text)?.let {
            ""","postData":{"mimeType":${jsonQuoted(requestType)},"text":${jsonQuoted(it.value)}}"""
        }.orEmpty()
        // A missing response counts as no body, so its sizes are 0 and no text key is written.
        val responseBody = response?.body ?: BodyPreview.None
        val text = (responseBody as? BodyPreview.Text)?.let { ""","text":${jsonQuoted(it.value)}""" }.orEmpty()
        val comment = capture.failure?.let { ""","comment":${jsonQuoted(it)}""" }.orEmpty()
        // Instant prints as ISO-8601 UTC, the form HAR expects for startedDateTime; a missing
        // response gives status 0.
        return """{"startedDateTime":"${Instant.ofEpochMilli(transaction.startedAtEpochMs)}","time":$time,""" +
            """"request":{"method":${jsonQuoted(request.method)},"url":${jsonQuoted(url)},"httpVersion":"HTTP/1.1",""" +
            """"cookies":[],"headers":${headers(request.headers, redaction)},"queryString":[$query],""" +
            """"headersSize":-1,"bodySize":${size(request.body)}$postData},""" +
            """"response":{"status":${response?.statusCode ?: 0},"statusText":"","httpVersion":"HTTP/1.1","cookies":[],""" +
            """"headers":${headers(response?.headers.orEmpty(), redaction)},""" +
            """"content":{"size":${size(responseBody).coerceAtLeast(0)},"mimeType":${jsonQuoted(contentType(response?.headers.orEmpty()))}$text},""" +
            """"redirectURL":"","headersSize":-1,"bodySize":${size(responseBody)}},""" +
            """"cache":{},"timings":{"send":0,"wait":$time,"receive":0}$comment}"""
    }

    private fun headers(headers: Map<String, String>, redaction: RedactionEngine): String =
        redaction.redactFields(headers).entries.joinToString(",", "[", "]") { (k, v) -> nameValue(k, v) }

    private fun nameValue(name: String, value: String) = """{"name":${jsonQuoted(name)},"value":${jsonQuoted(value)}}"""

    /**
     * Takes the first header named Content-Type in any letter case, or an empty string when there
     * is none.
     */
    private fun contentType(headers: Map<String, String>): String =
        headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value.orEmpty()

    /**
     * Text is measured in UTF-8 bytes, so "é" counts as 2.
     */
    private fun size(body: BodyPreview): Long = when (body) {
        is BodyPreview.Text -> body.value.toByteArray().size.toLong()
        is BodyPreview.Binary -> body.sizeBytes
        BodyPreview.None -> 0
    }

    /**
     * URLDecoder turns '+' into a space and throws on a bad escape such as "%zz"; in that case the
     * raw text is kept.
     */
    private fun decode(value: String): String = runCatching { URLDecoder.decode(value, Charsets.UTF_8) }.getOrDefault(value)

    /**
     * Each ' becomes '\'' (close quote, escaped quote, reopen), so it's becomes 'it'\''s'.
     */
    private fun shellQuoted(value: String): String =
        if (PLAIN_WORD.matches(value)) value
        else "'" + value.replace("'", "'\\''") + "'"
}

/** A JSON string literal, quotes included. */
internal fun jsonQuoted(value: String): String = "\"" + jsonEscaped(value) + "\""

/** The body of a JSON string literal: escapes `"`, `\`, every control character and U+2028/U+2029. */
internal fun jsonEscaped(value: String): String = buildString(value.length + 16) {
    for (c in value) {
        when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (c < ' ' || c == '\u2028' || c == '\u2029') append("\\u%04x".format(c.code)) else append(c)
        }
    }
}
