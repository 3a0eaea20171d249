// Stands in for the host app's run storage: recorded app runs and attachment files.
package io.devconsole.stubs

import io.devconsole.storage.api.RedactionApplicability
import io.devconsole.storage.api.StoredAttachment
import io.devconsole.storage.api.StoredSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Recorded runs, [current] among them, and attachment bytes with their metadata by id. */
public class InMemoryRunStorage(public val current: StoredSession) {
    private val sessions = CopyOnWriteArrayList(listOf(current))
    private val attachments = ConcurrentHashMap<String, Pair<ByteArray, RedactionApplicability>>()

    public fun addSession(session: StoredSession) {
        sessions += session
    }

    public fun sessions(): List<StoredSession> = sessions.toList()

    public fun putAttachment(id: String, bytes: ByteArray, applicability: RedactionApplicability) {
        attachments[id] = bytes.copyOf() to applicability
    }

    public fun bytes(id: String): ByteArray? = attachments[id]?.first?.copyOf()

    public fun metadata(id: String): StoredAttachment? = attachments[id]?.let { StoredAttachment(id, it.second) }
}
