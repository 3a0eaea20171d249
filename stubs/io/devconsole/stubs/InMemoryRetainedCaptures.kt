// Stands in for the host app's persisted capture database: events of earlier runs kept in a list.
package io.devconsole.stubs

import io.devconsole.storage.api.RetainedCaptureQuery
import io.devconsole.storage.api.StoredEvent
import java.util.concurrent.CopyOnWriteArrayList

/** [RetainedCaptureQuery] over the events the host [add]s. */
public class InMemoryRetainedCaptures : RetainedCaptureQuery {
    private val events = CopyOnWriteArrayList<StoredEvent>()

    public fun add(event: StoredEvent) {
        events += event
    }

    override suspend fun events(sessionId: String?, limit: Int, pluginIds: Set<String>): List<StoredEvent> =
        events.filter { (sessionId == null || it.sessionId == sessionId) && (pluginIds.isEmpty() || it.pluginId in pluginIds) }
            .sortedWith(compareByDescending<StoredEvent> { it.wallTimeMs }.thenByDescending { it.sequence })
            .take(limit)
}
