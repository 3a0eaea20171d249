package io.devconsole.network

/** One captured HTTP exchange; stored data is already redacted. */
public data class NetworkTransaction(
    val id: String,
    val sessionId: String,
    val startedAtEpochMs: Long,
    /** Null while the exchange is still in flight. */
    val completedAtEpochMs: Long?,
    val capture: NetworkCapture,
)

/** The request and its outcome: a response, a failure text, or neither while in flight. */
public data class NetworkCapture(
    val request: CapturedRequest,
    val response: CapturedResponse?,
    val failure: String?,
)

/** The request as captured. */
public data class CapturedRequest(
    val method: String,
    val url: CapturedUrl,
    val headers: Map<String, String>,
    val body: BodyPreview,
    /** Links the capture to timeline events of the same correlation id. */
    val correlationId: String? = null,
)

/** A captured absolute URL, kept usable so the request can be resent. */
public data class CapturedUrl(val display: String)

/** The response as captured. */
public data class CapturedResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: BodyPreview,
)

/** What is kept of a body. */
public sealed interface BodyPreview {
    /** A text body, possibly cut to a preview length. */
    public data class Text(val value: String) : BodyPreview

    /** No body. */
    public data object None : BodyPreview

    /** A non-text body, kept by size only. */
    public data class Binary(val sizeBytes: Long) : BodyPreview
}
