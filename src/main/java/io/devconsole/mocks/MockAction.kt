package io.devconsole.mocks

/** What a matching mock rule does with the request. */
public sealed interface MockAction {
    /** Answers with a canned status, body and headers. */
    public data class StaticResponse(
        val statusCode: Int,
        val body: String,
        val headers: Map<String, String>,
    ) : MockAction

    /** Waits [delayMs] and then runs [action]. */
    public data class Delay(val delayMs: Long, val action: MockAction) : MockAction
}
