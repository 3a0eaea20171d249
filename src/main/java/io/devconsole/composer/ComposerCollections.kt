package io.devconsole.composer

/** A saved composer request. */
public data class ComposerCollection(val id: String, val name: String, val request: ComposerRequest)

/** Saved composer requests. */
public interface ComposerCollectionStore {
    /** Every saved item, in the order it was saved. */
    public fun collections(): List<ComposerCollection>
}

/** Items given by the host at construction; empty by default. */
public class InMemoryComposerCollectionStore(initial: List<ComposerCollection> = emptyList()) : ComposerCollectionStore {
    private val items = initial.toList()

    override fun collections(): List<ComposerCollection> = items
}
