// Stands in for the host app's preferences storage: `*.properties` files in one directory.
package io.devconsole.stubs

import io.devconsole.server.api.PreferencesInspector
import java.io.File
import java.util.Properties

/** [PreferencesInspector] over the `*.properties` files of [directory], named without the extension. */
public class PropertiesPreferencesInspector(private val directory: File) : PreferencesInspector {
    @Synchronized
    override fun remove(file: String, key: String): Boolean {
        val target = directory.listFiles { f -> f.isFile && f.extension == "properties" }.orEmpty()
            .firstOrNull { it.nameWithoutExtension == file } ?: return false
        val properties = Properties().apply { target.reader().use { load(it) } }
        if (properties.remove(key) == null) return false
        target.writer().use { properties.store(it, null) }
        return true
    }
}
