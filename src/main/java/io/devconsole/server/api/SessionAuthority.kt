package io.devconsole.server.api

import java.security.SecureRandom
import java.util.Base64

/**
 * Holds the live browser sessions: at most [policy]'s `maxAuthenticatedSessions`, each valid for
 * [sessionTtlMs] from creation or refresh. Thread-safe.
 */
public class SessionAuthority(
    private val policy: SessionPolicy = SessionPolicy(),
    private val sessionTtlMs: Long = 8 * 60 * 60 * 1000L,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private class Entry(val session: BrowserSession, val principal: BrowserPrincipal)

    private val lock = Any()
    private val random = SecureRandom()
    private val byToken = LinkedHashMap<String, Entry>()

    /** Creates a session unless the live sessions already reach the policy's limit. */
    public fun create(browserLabel: String, sourceIp: String): SessionCreateResult = synchronized(lock) {
        prune()
        if (byToken.size >= policy.maxAuthenticatedSessions) return SessionCreateResult.SessionLimitReached
        val session = newSession(randomString(12))
        byToken[session.token] = Entry(session, BrowserPrincipal(session.id, browserLabel, sourceIp, session.expiresAtEpochMs))
        SessionCreateResult.Created(session)
    }

    /** The live session for an `Authorization` value of exactly `Bearer <token>`; null otherwise. */
    public fun bearerSession(authorizationHeader: String?): BrowserSession? =
        authorizationHeader?.takeIf { it.startsWith(BEARER) }?.let { live(it.substring(BEARER.length))?.session }

    /** Whether a bare token belongs to a live session. */
    public fun isAuthorized(token: String): Boolean = live(token) != null

    /**
     * Gives a live session a new token, CSRF token and expiry under the same id. The old token stops
     * working at once, so streams opened with it close and reconnect with the new one.
     */
    public fun refresh(token: String): BrowserSession? = synchronized(lock) {
        val old = live(token) ?: return null
        byToken.remove(token)
        val session = newSession(old.session.id)
        byToken[session.token] = Entry(session, old.principal.copy(expiresAtEpochMs = session.expiresAtEpochMs))
        session
    }

    /** Drops the session with this principal id; true only if one was dropped. */
    public fun revokeIfPresent(id: String): Boolean = synchronized(lock) {
        byToken.values.removeIf { it.session.id == id }
    }

    /** The live sessions' principals. */
    public fun principals(): List<BrowserPrincipal> = synchronized(lock) {
        prune()
        byToken.values.map { it.principal }
    }

    private fun live(token: String): Entry? = synchronized(lock) {
        byToken[token]?.takeIf { it.session.expiresAtEpochMs > nowMs() }
    }

    private fun prune() {
        val now = nowMs()
        byToken.values.removeIf { it.session.expiresAtEpochMs <= now }
    }

    private fun newSession(id: String): BrowserSession =
        BrowserSession(id, randomString(32), randomString(32), nowMs() + sessionTtlMs)

    private fun randomString(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private companion object {
        const val BEARER = "Bearer "
    }
}
