package io.devconsole.server.api

/**
 * One authenticated browser. [id] is the principal id used for revocation, [token] the bearer and
 * stream-cookie secret, [csrfToken] the value mutations must send in `X-DevConsole-CSRF`.
 */
public class BrowserSession(
    public val id: String,
    public val token: String,
    public val csrfToken: String,
    public val expiresAtEpochMs: Long,
) {
    /** Leaves out both secrets, so printing a result that holds this session shows no token. */
    override fun toString(): String = "BrowserSession(id=$id, expiresAtEpochMs=$expiresAtEpochMs)"
}

/** Token-free view of one live session, as listed by [SessionAuthority.principals]. */
public data class BrowserPrincipal(
    val id: String,
    val browserLabel: String,
    val sourceIp: String,
    val expiresAtEpochMs: Long,
)
