package io.devconsole.network

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Captured network transactions, listed newest first. */
public interface NetworkTransactionStore {
    /** The transaction with exactly this id, or null. */
    public fun find(id: String): NetworkTransaction?

    /** One page, newest first; a cursor that does not verify gives an invalidCursor page. */
    public fun page(query: NetworkTransactionQuery): NetworkTransactionPage

    /** Stored transactions per status bucket: "2xx".."5xx", "failed", or "pending". */
    public fun statusDistribution(): Map<String, Int>

    /** Inserts the transaction, or replaces the one with the same id. */
    public fun record(transaction: NetworkTransaction)

    /** Every stored transaction, oldest first. */
    public fun all(): List<NetworkTransaction>
}

/** A page request; limit is clamped to 1..500. */
public data class NetworkTransactionQuery(val limit: Int = 100, val cursor: String? = null)

/** A page of transactions; nextCursor is set exactly when hasMore is true. */
public data class NetworkTransactionPage(
    val transactions: List<NetworkTransaction>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val invalidCursor: Boolean = false,
)

/** Which transactions an export takes. */
public sealed interface ExportSelection {
    public data object All : ExportSelection

    /** The given ids in this order; unknown ids are skipped. */
    public data class Ids(val ids: List<String>) : ExportSelection
}

/** The selected transactions, or null when there is no store. */
public fun resolveExportSelection(store: NetworkTransactionStore?, selection: ExportSelection): List<NetworkTransaction>? =
    when (selection) {
        ExportSelection.All -> store?.all()
        is ExportSelection.Ids -> store?.let { s -> selection.ids.mapNotNull { s.find(it) } }
    }

/** Opaque page cursors signed with HMAC-SHA256 under a per-instance key. */
public class NetworkCursorCodec(key: ByteArray) {
    private val key: ByteArray = key.copyOf()

    init {
        require(this.key.size >= 16) { "cursor key must have at least 16 bytes" }
    }

    /** A cursor that resumes after the item started at [startedAtEpochMs] with [sequence]. */
    public fun encode(startedAtEpochMs: Long, sequence: Long): String {
        val payload = "$startedAtEpochMs:$sequence".toByteArray()
        return "${b64.encodeToString(payload)}.${b64.encodeToString(mac(payload))}"
    }

    /** The (startedAtEpochMs, sequence) pair, or null for malformed, altered or foreign cursors. */
    public fun decode(cursor: String): Pair<Long, Long>? {
        val payload = runCatching { String(Base64.getUrlDecoder().decode(cursor.substringBefore('.'))) }.getOrNull() ?: return null
        val fields = payload.split(':')
        val startedAt = fields[0].toLongOrNull() ?: return null
        val sequence = fields.getOrNull(1)?.toLongOrNull() ?: return null
        // Re-encoding and comparing in constant time checks the MAC and refuses non-canonical forms.
        val valid = fields.size == 2 && MessageDigest.isEqual(encode(startedAt, sequence).toByteArray(), cursor.toByteArray())
        return if (valid) startedAt to sequence else null
    }

    private fun mac(payload: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(payload)

    private companion object {
        val b64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    }
}

/** Bounded, thread-safe store; the oldest recorded transaction is evicted when full. */
public class InMemoryNetworkTransactionStore(
    private val cursorCodec: NetworkCursorCodec,
    private val capacity: Int = 1_000,
) : NetworkTransactionStore {
    private class Entry(val sequence: Long, val transaction: NetworkTransaction)

    private val entries = LinkedHashMap<String, Entry>()
    private var nextSequence = 0L

    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    override fun find(id: String): NetworkTransaction? = synchronized(entries) { entries[id]?.transaction }

    override fun record(transaction: NetworkTransaction): Unit = synchronized(entries) {
        entries[transaction.id] = Entry(entries[transaction.id]?.sequence ?: nextSequence++, transaction)
        val iterator = entries.values.iterator()
        while (entries.size > capacity) {
            iterator.next()
            iterator.remove()
        }
    }

    override fun all(): List<NetworkTransaction> = sorted().asReversed().map { it.transaction }

    override fun page(query: NetworkTransactionQuery): NetworkTransactionPage {
        val after = query.cursor?.let {
            cursorCodec.decode(it) ?: return NetworkTransactionPage(emptyList(), null, hasMore = false, invalidCursor = true)
        }
        val limit = query.limit.coerceIn(1, 500)
        val rest = sorted().filter {
            val startedAt = it.transaction.startedAtEpochMs
            after == null || startedAt < after.first || (startedAt == after.first && it.sequence < after.second)
        }
        val items = rest.take(limit)
        val hasMore = rest.size > limit
        val next = if (hasMore) items.last().let { cursorCodec.encode(it.transaction.startedAtEpochMs, it.sequence) } else null
        return NetworkTransactionPage(items.map { it.transaction }, next, hasMore)
    }

    override fun statusDistribution(): Map<String, Int> = synchronized(entries) {
        entries.values.groupingBy {
            val capture = it.transaction.capture
            capture.response?.let { r -> "${r.statusCode / 100}xx" } ?: if (capture.failure != null) "failed" else "pending"
        }.eachCount().toSortedMap()
    }

    private fun sorted(): List<Entry> = synchronized(entries) { entries.values.sortedWith(NEWEST_FIRST) }

    private companion object {
        val NEWEST_FIRST: Comparator<Entry> =
            compareByDescending<Entry> { it.transaction.startedAtEpochMs }.thenByDescending { it.sequence }
    }
}
