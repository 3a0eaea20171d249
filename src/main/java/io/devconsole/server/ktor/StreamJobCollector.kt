/*
 * Sends each event envelope emitted into this collector to the WebSocket client as one text frame.
 */
package io.devconsole.server.ktor

import io.devconsole.api.EventEnvelope
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector

internal class StreamJobCollector(
    private val webSocketSession: DefaultWebSocketServerSession,
) : FlowCollector<EventEnvelope> {
    override suspend fun emit(value: EventEnvelope) {
        // send suspends, so the next emit waits until this frame is accepted.
        webSocketSession.send(Frame.Text(value.toStreamMessage()))
    }
}
