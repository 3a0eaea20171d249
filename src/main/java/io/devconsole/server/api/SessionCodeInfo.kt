/*
 * Holds a browser URL, a code and an expiry in epoch milliseconds.
 */
package io.devconsole.server.api

/** Short-lived browser onboarding code. */
public class SessionCodeInfo(
    public val browserUrl: String,
    public val code: String,
    public val expiresAtEpochMs: Long,
) {
    /**
     * Leaves the code and URL out of the printed text.
     */
    override fun toString(): String = "SessionCodeInfo(expiresAtEpochMs=$expiresAtEpochMs)"
}
