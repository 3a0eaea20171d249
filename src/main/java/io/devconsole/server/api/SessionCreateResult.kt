package io.devconsole.server.api

/** Result of creating a browser session. */
public sealed interface SessionCreateResult {
    public data class Created(val session: BrowserSession) : SessionCreateResult

    /**
     * Only Created carries a session; this outcome holds no fields.
     */
    public data object SessionLimitReached : SessionCreateResult
}
