package io.devconsole.composer

import java.net.URI
import java.util.Locale

/** How the composer sends a body. */
public enum class ComposerBodyType { NONE, TEXT }

/** A request as written in the composer, not yet checked. */
public data class ComposerRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val bodyText: String? = null,
    val bodyType: ComposerBodyType = ComposerBodyType.NONE,
) {
    /** The checked form that is sent; throws IllegalArgumentException on any invalid part. No I/O. */
    public fun resolve(): ResolvedComposerRequest {
        val method = method.trim()
        require(TOKEN.matches(method)) { "invalid method" }
        headers.forEach { (name, value) ->
            require(TOKEN.matches(name)) { "invalid header name" }
            require(value.none { it == '\r' || it == '\n' || it == '\u0000' }) { "invalid header value" }
        }
        val body = if (bodyType == ComposerBodyType.TEXT) bodyText.orEmpty() else null
        return ResolvedComposerRequest(method, requireHttpUrl(url.trim()), headers.toMap(), body)
    }

    private companion object {
        val TOKEN = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
    }
}

/** A checked request, exactly as the transport sends it. */
public data class ResolvedComposerRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val bodyText: String?,
)

/** The url if it is an absolute http(s) URI with a host; else IllegalArgumentException. */
internal fun requireHttpUrl(url: String): String {
    val uri = runCatching { URI(url) }.getOrNull()
    require(uri != null && uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !uri.host.isNullOrBlank()) {
        "not an absolute http(s) url"
    }
    return url
}
