/*
 * Closed set of outcomes for exchanging a session code: only Approved carries a BrowserSession,
 * and the other three cases hold no data.
 */
package io.devconsole.server.api

/** Result of exchanging a short-lived session code. */
public sealed interface SessionCodeExchangeResult {
    public data class Approved(val session: BrowserSession) : SessionCodeExchangeResult

    public data object Rejected : SessionCodeExchangeResult

    public data object Invalid : SessionCodeExchangeResult

    public data object Expired : SessionCodeExchangeResult
}
