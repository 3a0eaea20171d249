package io.devconsole.push

/** Read-only view of the push events received or simulated, oldest first. */
public interface PushStore {
    public fun events(): List<PushEvent>
}
