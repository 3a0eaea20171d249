package io.devconsole.server.ktor

/**
 * Allows at most [maxRequests] per key within any [windowMs]; a refused request is not counted.
 * Thread-safe.
 */
internal class SlidingWindowRateLimiter(
    private val maxRequests: Int,
    private val windowMs: Long,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val hits = HashMap<String, ArrayDeque<Long>>()

    @Synchronized
    fun allow(key: String): Boolean {
        val now = nowMs()
        val times = hits.getOrPut(key) { ArrayDeque() }
        while (times.isNotEmpty() && now - times.first() >= windowMs) times.removeFirst()
        if (times.size >= maxRequests) return false
        times.addLast(now)
        return true
    }
}
