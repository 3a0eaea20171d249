package io.devconsole.server.api

/** Host-supplied access to the app's preferences files; called on the request coroutine, so keep it quick. */
public interface PreferencesInspector {
    /** Removes one key; true only if an entry was removed. */
    public fun remove(file: String, key: String): Boolean
}
