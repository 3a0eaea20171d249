package io.devconsole.server.api

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Issues the short-lived, single-use code a browser exchanges for a session. At most one code is
 * outstanding: issuing a new one replaces it. Thread-safe.
 */
public class SessionCodeAuthority(
    private val sessionAuthority: SessionAuthority,
    private val codeTtlMs: Long = 300_000,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    private val random = SecureRandom()
    private var outstanding: SessionCodeInfo? = null

    /** Mints a new code valid for the TTL; `browserUrl` is `http://host:port/#code=<code>`, or "" without an endpoint. */
    public fun issueCode(endpoint: Endpoint? = null): SessionCodeInfo = synchronized(lock) {
        val code = (1..CODE_LENGTH).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        val url = endpoint?.let { "http://${it.host}:${it.port}/#code=$code" }.orEmpty()
        SessionCodeInfo(url, code, nowMs() + codeTtlMs).also { outstanding = it }
    }

    /** Exchanges the outstanding code for a new session; the code is used up only on approval. */
    public fun exchange(code: String, browserLabel: String, sourceIp: String): SessionCodeExchangeResult = synchronized(lock) {
        val current = outstanding
        if (current == null || !MessageDigest.isEqual(current.code.toByteArray(), code.toByteArray())) {
            return SessionCodeExchangeResult.Invalid
        }
        if (nowMs() >= current.expiresAtEpochMs) return SessionCodeExchangeResult.Expired
        when (val created = sessionAuthority.create(browserLabel, sourceIp)) {
            is SessionCreateResult.Created -> {
                outstanding = null
                SessionCodeExchangeResult.Approved(created.session)
            }
            SessionCreateResult.SessionLimitReached -> SessionCodeExchangeResult.Rejected
        }
    }

    private companion object {
        const val CODE_LENGTH = 10
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
