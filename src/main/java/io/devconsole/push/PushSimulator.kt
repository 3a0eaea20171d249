package io.devconsole.push

/** Supplied by the host: delivers a simulated push to the app and returns the recorded event. */
public interface PushSimulator {
    public suspend fun simulate(input: PushInput): PushEvent
}
