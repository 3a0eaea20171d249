package io.devconsole.state

/** Host state providers by id, in registration order; each gives a snapshot and named mutators. */
public class StateRegistry {
    private class Provider(
        val snapshot: () -> Map<String, String>,
        val mutators: Map<String, (String) -> StateMutationResult>,
    )

    @Volatile
    private var providers: Map<String, Provider> = emptyMap()

    /** Adds a provider, replacing any with the same [id]. Each mutator takes the raw request body. */
    @Synchronized
    public fun register(
        id: String,
        snapshot: () -> Map<String, String>,
        mutators: Map<String, (String) -> StateMutationResult> = emptyMap(),
    ) {
        providers = providers + (id to Provider(snapshot, mutators.toMap()))
    }

    public fun providerIds(): List<String> = providers.keys.toList()

    /** Command names of provider [id]; empty for an unknown id. */
    public fun mutators(id: String): List<String> = providers[id]?.mutators?.keys?.toList().orEmpty()

    /** Current values of provider [id], or null for an unknown id. */
    public fun snapshot(id: String): Map<String, String>? = providers[id]?.snapshot?.invoke()

    /** Runs [command] of provider [id] on [body]; null when the id or command is unknown. */
    public fun mutate(id: String, command: String, body: String): StateMutationResult? =
        providers[id]?.mutators?.get(command)?.invoke(body)
}
