// Stands in for the host app's push delivery: hands a simulated push to the app and records it.
package io.devconsole.stubs

import io.devconsole.push.InMemoryPushStore
import io.devconsole.push.PushEvent
import io.devconsole.push.PushInput
import io.devconsole.push.PushSimulator
import java.util.UUID

/** [PushSimulator] recording each push into [store], then passing it to the app's [onDelivered]. */
public class RecordingPushSimulator(
    private val store: InMemoryPushStore,
    private val onDelivered: (PushEvent) -> Unit = {},
) : PushSimulator {
    override suspend fun simulate(input: PushInput): PushEvent {
        val event = PushEvent(
            id = UUID.randomUUID().toString(),
            provider = input.provider,
            messageId = input.messageId,
            data = input.data.toMap(),
            source = input.source,
            receivedAtEpochMs = System.currentTimeMillis(),
        )
        store.record(event)
        onDelivered(event)
        return event
    }
}
